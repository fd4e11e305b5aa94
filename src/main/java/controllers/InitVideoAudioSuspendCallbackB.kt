/*
 * Initializes the container's media controller when invoked; the passed coroutine scope goes
 * unused.
 */
package controllers

import kotlinx.coroutines.CoroutineScope

private class InitVideoAudioSuspendCallbackB constructor(private val controller: Controller){

    suspend operator fun invoke(coroutineScope: CoroutineScope){

        controller.getControllerContainer().getMediaController().init()

    }
}
