package media2

import controllers.ControllerContainer
import controllers.Permission
import controllers.PermissionType
import io.evbenor.core.VideoView
import media.MediaUtilsApi
import rtc.AudioTrack
import rtc.VideoTrack
import participants.AudioDevice
import participants.DyteVideoDevice
import participants.Participant
import waitlist.BaseParticipant

/** Screens of the meeting, shown by the UI kit. */
interface UiUtils

/** The UI kit's screens of a meeting; the client's own screens show it here. */
class UiUtilsImpl(private val provider: PlatformUtilsProvider) : UiUtils

/** The device's audio for the meeting; routing is the local media handler's. */
class AudioUtils

/** Camera and microphone: the local tracks and streams, and the devices they come from. */
interface MediaUtils : MediaUtilsApi {
    val audioTrack: AudioTrack?
    val videoTrack: VideoTrack?
    fun init()
    fun release()
    fun getAudioDevices(): List<AudioDevice>
    fun getCurrentAudioDevice(): AudioDevice
    fun getCurrentVideoDevice(): DyteVideoDevice?
    fun setAudioDevice(device: AudioDevice)
    fun setVideoDevice(device: DyteVideoDevice)
    fun getVideoDevices(): List<DyteVideoDevice>
}

/** Views of participants' video. */
interface VideoUtils {
    fun getVideoView(participant: Participant): VideoView
    fun destroyAll()
    fun removeVideoView(participant: BaseParticipant)
    fun getScreenShareView(participant: Participant): VideoView
    fun getSelfVideoView(): VideoView
    fun removeScreenShareView(participant: BaseParticipant)
}

/** The platform's permission prompts. */
interface PermissionsUtils {
    fun hasPermission(permission: Permission): Boolean
    fun requiresBluetoothPermissions(): Boolean
    fun askPermissions(permissions: List<Permission>, onPermissionsGranted: () -> Unit, onPermissionsDenied: () -> Unit): Boolean

    /** Tells at once whether the microphone is granted. */
    fun listenMicrophone(onGranted: () -> Unit, onDenied: () -> Unit) =
        if (hasPermission(Permission(PermissionType.MICROPHONE, false))) onGranted() else onDenied()

    fun listenCamera(onGranted: () -> Unit, onDenied: () -> Unit) =
        if (hasPermission(Permission(PermissionType.CAMERA, false))) onGranted() else onDenied()
}
