/*
 * Invoking it runs the callback when it is not null and leaves the scope untouched.
 */
package controllers

import kotlinx.coroutines.CoroutineScope

private class InitInternalSuspendCallbackB constructor(private val callback:(()->Unit)?){
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        callback?.invoke()
    }
}
