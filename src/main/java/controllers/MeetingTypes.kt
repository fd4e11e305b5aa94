package controllers

import inbound.WebSocketStageStatus

/** Where a participant stands with the stage, and whether it waits to be let in. */
enum class ParticipantType {
    ON_STAGE, OFF_STAGE, REQUESTED_TO_JOIN_STAGE, ACCEPTED_TO_JOIN_STAGE, REJECTED_TO_JOIN_STAGE, WAITING;

    companion object {
        val mapper = this

        internal fun fromValue(status: WebSocketStageStatus): ParticipantType = fromStageStatus(status)

        internal fun fromStageStatus(status: WebSocketStageStatus): ParticipantType = when (status) {
            WebSocketStageStatus.ON_STAGE -> ON_STAGE
            WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE -> REQUESTED_TO_JOIN_STAGE
            WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE -> ACCEPTED_TO_JOIN_STAGE
            WebSocketStageStatus.OFF_STAGE -> OFF_STAGE
        }
    }
}

enum class PermissionType { CAMERA, MICROPHONE, BLUETOOTH, STORAGE }

/** A participant's place on the stage: the stage's statuses of [ParticipantType]. */
typealias StageStatus = ParticipantType

data class SelectedPeerDiff(val peerId: String, val priority: Int)

/** Grid paging: how many pages, which one is shown. */
data class PageInfo(val totalPages: Int, val currentPage: Int, val hasNextPage: Boolean, val hasPreviousPage: Boolean)

interface TransportStateListener {
    fun onSocketStateChanged(socketState: String)
    fun onSendTransportStateChanged(state: String)
    fun onReceiveTransportStateChanged(state: String)
}

/** Joins the room over one of the two signalling paths. */
interface RoomJoiner {
    suspend fun joinRoom(onSuccess: (() -> Unit)? = null, onFailure: (() -> Unit)? = null)
    suspend fun removePeer(peerId: String): Boolean = false
    suspend fun removeAllPeers(): Boolean = false
    suspend fun hasMediaPermission(): Boolean = true
    suspend fun isPeerActive(peerId: String): Boolean = true
    fun connectMedia() {}
    fun createProducers() {}
}

interface PermissionsProvider {
    suspend fun requestPermissions(microphone: Boolean, camera: Boolean, onGranted: () -> Unit, onDenied: () -> Unit)
    fun hasPermission(permissionType: PermissionType): Boolean
}

/** The session a meeting runs in. */
class RemoteInboundStats(val peerId: String)

/** The meeting's info from the auth token and the REST API. */
class TransportStats(
    var authToken: String,
    val meetingId: String,
    var sessionInfo: RemoteInboundStats,
) {
    var title: String? = null
    var subtitle: String? = null
    var meetingStartedAt: String? = null
    var parsedToken: Map<String, String>? = null
    var tokenValid = false
    val isSessionActive: Boolean get() = meetingStartedAt != null
    val isFake = false
    val isSocketEnabled = true
    var meetingType: participants.MeetingType = participants.MeetingType.GROUP_CALL
    var authInfo = AuthInfo(meetingId, meetingId)
    /** Whether the participant asked to join with the microphone and the camera on. */
    var mediaConfig = ControllerContainer.MediaSettings(false, false)
    private var peerId = sessionInfo.peerId

    /** The room a token lets the participant into. */
    class AuthInfo(val roomName: String, val roomId: String)

    fun setStartedAt(startedAt: String) = updateTimestamp(startedAt)
    fun setPeerId(peerId: String) { this.peerId = peerId; sessionInfo = RemoteInboundStats(peerId) }
    fun peerId() = peerId

    fun updateTitle(title: String) { this.title = title }
    fun updateTimestamp(timestamp: String) { meetingStartedAt = timestamp }
    fun updateParsedToken(token: Map<String, String>?) { parsedToken = token }
    fun updateTokenValid(valid: Boolean) { tokenValid = valid }
}

/** A livestream's state. */
enum class ProcessedStats { IDLE, STARTING, LIVE, STOPPING }

/** Consumers of the room-node media backend. */
interface ProducerStats {
    class ConsumerAppData(val peerId: String, val isScreenShare: Boolean)

    fun getConsumerKind(consumerId: String): String?
    fun getConsumerAppData(consumerId: String): ConsumerAppData?
}
