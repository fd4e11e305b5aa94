package controllers

import io.evbenor.core.VideoView
import listener.ParticipantUpdateListener
import participants.MeetingType
import participants.Participant
import participants.ParticipantSnapshot
import preset.UiPreset
import zaltevio.JoinRoomModel as WebSocketJoinRoomModel
import zaltevio.RoomStateModel as WebSocketRoomStateModel
import to.g1_2
import waitlist.BaseParticipant

/** Join progress on the edge path, told to the room listeners. */
sealed class MeetingRoomEvent {
    object Joining : MeetingRoomEvent()
    class Joined(val self: Participant) : MeetingRoomEvent()
    class JoinFailed(val exception: Exception) : MeetingRoomEvent()
}

/** Join progress on the room-node path. */
sealed class RoomJoinEvent {
    class Joined(val self: Participant) : RoomJoinEvent()
    object Done : RoomJoinEvent()
    class Failed(val exception: Exception) : RoomJoinEvent()
}

/** Events for a cross-platform host of the client; nothing subscribes on Android. */
sealed class FlutterEvent {
    class ScreenShareUpdated(val participants: List<ParticipantSnapshot>) : FlutterEvent()
}

class FlutterNotifier {
    fun emit(event: FlutterEvent) {}
}

interface RoomNodeListener {
    fun onRoomJoined(state: state.RoomState) {}
}

/** The meeting's metadata as the other controllers read it. */
interface OutboundVideoStats {
    val sessionInfo: RemoteInboundStats
    fun setTitle(title: String)
    fun getBrandId(): String
    fun getDesignToken(): UiPreset
    fun getRoomUuid(): String
    fun setRoomUuid(roomUuid: String)
    fun setTimestamp(timestamp: String)
    fun getAuthToken(): String
    fun getMeetingId(): String
    fun getMeetingType(): MeetingType
    fun getRoomName(): String
    fun getSubtitle(): String
    fun getTitle(): String
    fun isReady(): Boolean
}

/** The roster as the media and stage controllers use it. */
interface OverallConsumerStats {
    class StageStatusChange(val previousStatus: StageStatus, val participant: Participant)

    var selectedPeerIds: Set<String>
    fun getVideoView(dyteMeetingParticipant: Participant): VideoView?
    fun getScreenShareView(dyteMeetingParticipant: Participant): VideoView
    fun onSelfJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel)
    fun onRoomState(webSocketRoomStateModel: WebSocketRoomStateModel)
    suspend fun handleSocketServiceRoomJoined()
    fun onPeerVideoDisabled(participant: Participant)
    fun onPeerVideoEnabled(participant: Participant, videoTrack: g1_2)
    fun addParticipantUpdateListener(dyteMeetingParticipant: BaseParticipant, dyteParticipantUpdateListener: ParticipantUpdateListener)
    fun removeParticipantUpdateListener(dyteMeetingParticipant: BaseParticipant, dyteParticipantUpdateListener: ParticipantUpdateListener)
    fun onPeerScreenShareStarted(participant: Participant)
    fun onPeerScreenSharedEnded(participant: Participant)
    fun setPriorities(entries: List<PeerWithPriority>)
    fun getPageSize(): Int
    fun getPageInfo(): PageInfo
    suspend fun refreshGridParticipants(shouldRemovePins: Boolean = false)
    suspend fun setPage(page: Int)
    suspend fun updateActiveParticipantsHiveNode(activeParticipants: List<String>, isManualRefresh: Boolean)
    fun updateActiveParticipantsWithPriorities(peersWithPriority: List<PeerWithPriority>, isManualRefresh: Boolean = false)
    fun updatePeerStageStatus(peerId: String, updatedStageStatus: StageStatus): StageStatusChange?
}
