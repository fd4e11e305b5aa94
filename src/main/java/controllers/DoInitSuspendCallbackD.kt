/*
 * Runs the nullable callback on invoke; passing null makes invoking it do nothing.
 */
package controllers

import kotlinx.coroutines.CoroutineScope

private class DoInitSuspendCallbackD constructor(private val callback: (()->Unit)?){
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        callback?.invoke()
    }
}
