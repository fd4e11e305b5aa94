/*
 * Represents the local user as a Participant that can also control its own media, devices and
 * permissions. Most reads delegate on each access to SelfController, MetaController or
 * PermissionRequester, or to the preset permissions kept in participantStore. Media toggles and
 * video device changes are launched on the inherited coroutineScope and return at once. Device
 * lists and the host-control and setup-screen checks instead block the caller with runBlocking.
 * Waitlist status, stage type, peer id and media state are mutable fields set from outside.
 */
package participants

import controllers.MetaController
import controllers.ParticipantController
import controllers.ParticipantType
import controllers.PermissionRequester
import controllers.PermissionType
import controllers.SelfController
import host.HostController
import io.evbenor.core.VideoView
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import preset.MediaRoomType
import preset.ParticipantInfo
import preset.SelfPermissions
import preset.UiPreset
import waitlist.ParticipantFlags

/**
 * The preset permissions are passed to the superclass and also stored in participantStore, which
 * backs participantData and mediaRoomType.
 */
class DyteSelfParticipant constructor(
    id: String,
    override val userId: String,
    override var name: String,
    override val avatarUrl: String?,
    private val pinned: Boolean,
    override val customData: String?,
    override val flags: ParticipantFlags,
    override val presetName: String,
    val selfController: SelfController,
    private val participantInfo: ParticipantInfo,
    participantController: ParticipantController,
    private val metaController: MetaController,
    hostController: HostController,
    private val permissionController: PermissionRequester

) : Participant(
    id,
    userId,
    name,
    avatarUrl,
    pinned,
    customData,
    flags,
    presetName,
    participantController,
    hostController,
    participantInfo.presetInfo.permissions
) {

    override val isPinned: Boolean
        get() = pinned
    override val metaData: String
        get() = metaController.metaData

    val participantData: SelfPermissions
        get() = participantStore

    val mediaRoomType: MediaRoomType
        get() = participantStore.mediaRoomType

    val isAudioOn: Boolean
        get() = audioEnabled

    val audioDevice: AudioDevice?
        get() = selfController.getSelectedAudioDevice()

    val videoDevice: DyteVideoDevice?
        get() = selfController.getSelectedVideoDevice()

    override val videoView: VideoView
        get() = selfController.getSelfPreview()

    /**
     * Blocks the calling thread until SelfController returns the list, and each read queries it
     * again.
     */
    val videoDevices: List<DyteVideoDevice>
        get() = runBlocking { selfController.getVideoDevices() }

    val audioDevices: List<AudioDevice>
        get() = runBlocking { selfController.getAudioDevices() }

    fun canDoParticipantHostControls(): Boolean {
        return runBlocking {
            // Runs the check in the participant's own coroutine context while runBlocking holds
            // the caller until it returns.
            withContext(coroutineScope.coroutineContext) {
                return@withContext participantData.hasHostPrivileges()
            }
        }
    }

    fun enableAudio() {
        // Launched without waiting, so enableAudio returns before the controller has acted; the
        // same holds for the three toggles below.
        coroutineScope.launch {
            selfController.enableAudio()
        }
    }

    override fun disableAudio() {
        coroutineScope.launch {
            selfController.disableAudio()
        }
    }

    fun enableVideo() {
        coroutineScope.launch {
            selfController.enableVideo()
        }
    }

    override fun disableVideo() {
        coroutineScope.launch {
            selfController.disableVideo()
        }
    }

    fun hasCameraPermission(): Boolean {
        return permissionController.hasPermission(PermissionType.CAMERA)
    }

    fun hasMicrophonePermission(): Boolean {
        return permissionController.hasPermission(PermissionType.MICROPHONE)
    }

    fun setAudioDevice(dyteAndroidDevice: AudioDevice) {
        // Unlike setVideoDevice, this call is made directly on the caller's thread.
        selfController.setAudioDevice(dyteAndroidDevice)
    }

    /** A null device clears the choice: nothing is sent to the platform. */
    fun setVideoDevice(dyteVideoDevice: DyteVideoDevice?) {
        dyteVideoDevice ?: return
        // Launched asynchronously, so the switch may finish after this method returns.
        coroutineScope.launch {
            selfController.setVideoDevice(dyteVideoDevice)
        }
    }

    /** Whether the microphone goes on when the room is joined. */
    var micEnabledOnJoin = false

    var waitListStatus: WaitListStatus = WaitListStatus.NONE

    /** The peer id this participant has in the meeting. */
    fun getPeerId(): String = id

    /** Where it stands: waiting to be let in, or its place on the stage. */
    var participantType: ParticipantType = ParticipantType.OFF_STAGE

    val type: ParticipantType
        get() = participantType

    /**
     * The var participantType already generates a JVM setter named setParticipantType, so this
     * function needs another JVM name to avoid a signature clash.
     */
    @JvmName("changeParticipantType")
    fun setParticipantType(type: ParticipantType) {
        participantType = type
    }

    val isWaitlisted: Boolean
        get() = participantType == ParticipantType.WAITING

    val roomJoined: Boolean
        get() = selfController.isRoomJoined()

    val canSendAudio: Boolean
        get() = selfController.canEnableAudio

    /** The media the participant joins with; the media backend's state when it has one. */
    var mediaState: Any? = null

    /**
     * Renamed for the same reason: mediaState's setter already has the JVM name setMediaState.
     */
    @JvmName("changeMediaState")
    fun setMediaState(state: Any?) {
        mediaState = state
    }

    @JvmName("changePeerId")
    fun setPeerId(peerId: String) {
        // Overwrites the inherited id, so getPeerId returns the new value afterwards.
        id = peerId
    }

    fun isOnStage(): Boolean {
        // Either condition suffices, so ACCEPTED_TO_JOIN_STAGE alone gives true whatever the type.
        // The type checked belongs to SelfController's selfParticipant, not to this object's
        // participantType field.
        return stageStatus == controllers.StageStatus.ACCEPTED_TO_JOIN_STAGE || selfController.selfParticipant.type == ParticipantType.ON_STAGE
    }

    fun shouldShowSetupScreen(): Boolean {
        return runBlocking {
            withContext(coroutineScope.coroutineContext) {
                // True when either medium is allowed: audio not allowed but video ALLOWED still
                // gives true.
                return@withContext participantData.media.audioPermission == MeetingFlags.ALLOWED ||
                        participantData.media.video.permission == MeetingFlags.ALLOWED
            }
        }
    }

    private val participantStore = participantInfo.presetInfo.permissions

    private val participantStats: UiPreset = participantInfo.presetInfo.ui
}
