/*
 * When invoked, runs the optional callback once and ignores the coroutine scope.
 */
package controllers

import kotlinx.coroutines.CoroutineScope

private class DoInitSuspendCallbackB constructor(private val callback: (()->Unit)?){
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        callback?.invoke()
    }
}
