package ui.state

import participants.AudioDevice
import participants.DyteVideoDevice

/** Whether the settings may pick a camera, and which one is in use. */
sealed class CameraState {
    object Idle : CameraState()
    object Disabled : CameraState()
    class Enabled(val device: DyteVideoDevice?) : CameraState()
}

/** Whether the settings may pick a speaker, and which one is in use. */
sealed class SpeakerState {
    object Idle : SpeakerState()
    object Disabled : SpeakerState()
    class Enabled(val device: AudioDevice?) : SpeakerState()
}
