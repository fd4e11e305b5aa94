/*
 * Holds the device lists and the camera and speaker states for the settings dialog, read from the
 * local participant of the meeting client in SdkHolder. refreshState reloads the audio list and,
 * when the participant may use video, the video list, then posts Enabled or Disabled through
 * LiveData. The select methods only pass a choice on to the client.
 */
package ui.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import app.meeting.MeetingClient
import controllers.ParticipantType
import dyte.resources.SdkHolder
import participants.AudioDevice
import participants.ConsentState
import participants.DyteVideoDevice
import ui.state.CameraState
import ui.state.SpeakerState

class SettingsViewModel : ViewModel() {
  /**
   * The client is fetched on first use, not when the view model is constructed.
   */
  private val meetingSdk: MeetingClient by lazy { SdkHolder.getMeetingClient() }

  private val speakerState: MutableLiveData<SpeakerState> = MutableLiveData()

  private val cameraState: MutableLiveData<CameraState> = MutableLiveData()

  var videoDevices: List<DyteVideoDevice> = listOf()
    private set

  var audioDevices: List<AudioDevice> = listOf()
    private set

  var selectedVideoDevice: DyteVideoDevice? = null
    private set

  var selectedAudioDevice: AudioDevice? = null
    private set

  fun getSpeakerState(): MutableLiveData<SpeakerState> = speakerState

  fun getCameraState(): MutableLiveData<CameraState> = cameraState

  private fun refreshAudioDevices() {
    // toList takes a snapshot, so spinner positions keep pointing at the same entries even if the
    // client's collection changes later.
    audioDevices = meetingSdk.self.audioDevices.toList()
    selectedAudioDevice = meetingSdk.self.audioDevice
  }

  private fun refreshVideoDevices() {
    videoDevices = meetingSdk.self.videoDevices.toList()
    selectedVideoDevice = meetingSdk.self.videoDevice
  }

  /**
   * Leaves selectedAudioDevice unchanged; only refreshState updates that field.
   */
  fun selectAudioDevice(dyteAudioDevice: AudioDevice) {
    meetingSdk.self.setAudioDevice(dyteAudioDevice)
  }

  fun selectVideoDevice(dyteVideoDevice: DyteVideoDevice) {
    meetingSdk.self.setVideoDevice(dyteVideoDevice)
  }

  fun refreshState() {
    refreshAudioDevices()
    // Audio is always loaded and reported as Enabled; this method never posts
    // SpeakerState.Disabled.
    speakerState.value = SpeakerState.Enabled(meetingSdk.self.audioDevice)

    // check if user is on stage to set current video device
    if (meetingSdk.self.hasCameraPermission() &&
        (meetingSdk.self.participantData.media.video.permission == ConsentState.ALLOWED ||
          meetingSdk.self.type ==
            ParticipantType.ON_STAGE) &&
        meetingSdk.self.selfController.canEnableVideo
    ) {

      refreshVideoDevices()
      cameraState.value = CameraState.Enabled(meetingSdk.self.videoDevice)
    } else {
      // The video list and selection are not touched here, so on a first refresh they stay empty
      // and null.
      cameraState.value = CameraState.Disabled
    }
  }
}
