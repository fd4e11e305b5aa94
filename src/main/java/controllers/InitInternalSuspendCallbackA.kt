/*
 * A suspend wrapper around an optional callback; the coroutine scope is never used.
 */
package controllers

import kotlinx.coroutines.CoroutineScope

private class InitInternalSuspendCallbackA constructor(private val callback:(()->Unit)?){
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        callback?.invoke()
    }
}
