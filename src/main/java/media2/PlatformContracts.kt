package media2

import controllers.ControllerContainer
import controllers.Permission
import controllers.PermissionType
import io.evbenor.core.VideoView
import participants.AudioDevice
import participants.DyteVideoDevice
import participants.Participant
import waitlist.BaseParticipant

/** The platform's parts the meeting client uses; the media layer's utilities are absent without media. */
interface PlatformUtilsProvider {
    fun getVideoUtils(): VideoUtils?
    fun getUiUtils(): UiUtils
    fun getControllerContainer(): ControllerContainer
    fun getPlatformUtils(): PlatformUtils
    fun initialize(controllerContainer: ControllerContainer)
    fun getPlatformPermissionsUtils(): PermissionsUtils?
    fun getMediaUtils(): MediaUtils?
}

/** Screens of the meeting, shown by the UI kit. */
interface UiUtils

/** Camera and microphone devices. */
interface MediaUtils {
    fun onVideoEnabled()
    fun getAudioDevices(): List<AudioDevice>
    fun getSelectedAudioDevice(): AudioDevice?
    fun getSelectedVideoDevice(): DyteVideoDevice?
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
