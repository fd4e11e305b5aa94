package controllers

import kotlinx.coroutines.CoroutineScope
import media.MediaBackend
import media.MediaManager

/**
 * Initializes the SFU utilities: directly as a media manager when the flag is set,
 * otherwise as a media backend bound to the controller.
 */
class InitVideoAudioSuspendCallbackA constructor(private val controller: Controller){

    suspend operator fun  invoke(coroutineScope: CoroutineScope){
        val rtcType  = controller.useMediaManager
        val sfuUtils  = controller._sfuUtils
        // The flag must match the real type of _sfuUtils, or this cast throws ClassCastException.
        if(rtcType) (sfuUtils as MediaManager).init() else (sfuUtils as MediaBackend).init(controller.getControllerContainer())
    }

}
