/*
 * A suspending invoke that calls the callback if one is present; the scope is unused.
 */
package controllers

import kotlinx.coroutines.CoroutineScope

private class DoInitSuspendCallbackC constructor(private val callback: (()->Unit)?){
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        callback?.invoke()
    }
}
