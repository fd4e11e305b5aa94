package room

import controllers.StageStatus
import kotlinx.coroutines.flow.MutableSharedFlow
import socket.MessageListener
import socket.SocketApi
import socket.SocketEvents

/** A peer's stage place as the room tells it. */
data class RoomSocketPeer(val peerId: String, val stageStatus: StageStatus?)

sealed class RoomSocketEvent {
    class Joined(val peer: RoomSocketPeer) : RoomSocketEvent()
}

/** The room's stage over the edge socket: the stage lists on request, and each peer's change as it comes. */
class RoomSocketHandler(private val socket: SocketApi) {
    val events = MutableSharedFlow<RoomSocketEvent>(extraBufferCapacity = 64)

    init {
        socket.addListener(SocketEvents.Event.PEER_STAGE_STATUS_UPDATE.id, object : MessageListener {
            override fun onMessage(event: Int, messageId: String?, payload: ByteArray?) {
                val update = hw.PeerStatusUpdate.ADAPTER.decode(payload ?: return)
                events.tryEmit(RoomSocketEvent.Joined(RoomSocketPeer(update.peerId, statusOf(update.stageType))))
            }
        })
    }

    suspend fun getRoomStageState(): RoomStateSnapshot? =
        socket.requestResponse(SocketEvents.Event.GET_STAGE_PEERS.id, null)?.let { RoomStateSnapshot.ADAPTER.decode(it) }

    suspend fun getPeer(peerId: String): RoomSocketPeer? {
        val stage = getRoomStageState() ?: return null
        val status = when (peerId) {
            in stage.onStage -> StageStatus.ON_STAGE
            in stage.acceptedToJoinStage -> StageStatus.ACCEPTED_TO_JOIN_STAGE
            in stage.requestedToJoinStage -> StageStatus.REQUESTED_TO_JOIN_STAGE
            else -> StageStatus.OFF_STAGE
        }
        return RoomSocketPeer(peerId, status)
    }

    private fun statusOf(type: hw.StageType) = when (type) {
        hw.StageType.STAGE_TYPE_ON_STAGE -> StageStatus.ON_STAGE
        hw.StageType.STAGE_TYPE_APPROVED_STAGE -> StageStatus.ACCEPTED_TO_JOIN_STAGE
        hw.StageType.STAGE_TYPE_REQUESTED_STAGE -> StageStatus.REQUESTED_TO_JOIN_STAGE
        hw.StageType.STAGE_TYPE_OFF_STAGE -> StageStatus.OFF_STAGE
        else -> null
    }
}
