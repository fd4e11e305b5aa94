package participants

import controllers.ParticipantController
import controllers.ParticipantType
import controllers.StageStatus
import host.HostController
import io.evbenor.core.VideoView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import preset.SelfPermissions
import to.g1_2
import waitlist.BaseParticipant
import waitlist.ParticipantFlags

/** A participant who joined the meeting: its media, stage place and pin, with the host's controls over it. */
open class Participant(
    id: String,
    customParticipantId: String,
    name: String,
    picture: String?,
    isHost: Boolean,
    clientSpecificId: String?,
    flags: ParticipantFlags,
    presetName: String,
    participantController: ParticipantController,
    val hostController: HostController,
    val roomManager: SelfPermissions,
) : BaseParticipant(id, customParticipantId, name, clientSpecificId, flags.hidden, clientSpecificId, flags, presetName, participantController) {
    private var pinned = false
    open val avatarUrl: String? = picture
    open val isPinned: Boolean get() = pinned
    open val metaData: String get() = id
    var videoEnabled = false
    var audioEnabled = false
    var videoTrack: g1_2? = null
    var screenShareTrack: g1_2? = null
    var stageStatus: StageStatus = StageStatus.OFF_STAGE

    fun setPinned(pinned: Boolean) {
        this.pinned = pinned
    }

    @JvmName("updateAudioEnabled")
    fun setAudioEnabled(enabled: Boolean) {
        audioEnabled = enabled
    }

    @JvmName("updateVideoEnabled")
    fun setVideoEnabled(enabled: Boolean) {
        videoEnabled = enabled
    }

    @JvmName("updateVideoTrack")
    fun setVideoTrack(track: g1_2?) {
        videoTrack = track
    }

    @JvmName("updateScreenShareTrack")
    fun setScreenShareTrack(track: g1_2?) {
        screenShareTrack = track
    }

    /** The renderer's view of this participant's camera. */
    open val videoView: VideoView get() = participantController.getVideoView(this)!!

    fun isAudioEnabled() = audioEnabled

    fun isVideoEnabled() = videoEnabled

    @JvmName("updateStageStatus")
    fun setStageStatus(type: ParticipantType) {
        stageStatus = when (type) {
            ParticipantType.ON_STAGE -> StageStatus.ON_STAGE
            ParticipantType.REQUESTED_TO_JOIN_STAGE -> StageStatus.REQUESTED_TO_JOIN_STAGE
            ParticipantType.ACCEPTED_TO_JOIN_STAGE -> StageStatus.ACCEPTED_TO_JOIN_STAGE
            else -> StageStatus.OFF_STAGE
        }
    }

    val coroutineScope = CoroutineScope(Dispatchers.Default)

    /** A host mutes another participant; the local participant overrides these for itself. */
    open fun disableAudio() {
        coroutineScope.launch { hostController.muteAudio(id) }
    }

    open fun disableVideo() {
        coroutineScope.launch { hostController.muteVideo(id) }
    }

    fun getSelfPermissions() = roomManager
}
