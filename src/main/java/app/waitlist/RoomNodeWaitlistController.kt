package app.waitlist

import app.meeting.Result
import controllers.ControllerContainer
import envelope.SocketEnvelope
import events.InboundSocketEvent
import events.OutboundSocketEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import socket.SocketMessageListener
import waitlist.WaitlistedParticipant
import zaltevio.WebSocketWaitlistedPeer
import inbound.WebSocketMeetingPeerUser

/**
 * The waiting room over the room node. A host hears joiners waiting and lets them in or turns them
 * away; a waiting joiner hears the answer and, let in, joins again.
 */
class RoomNodeWaitlistController(private val container: ControllerContainer, scope: CoroutineScope) : WaitlistController(
    container.lifecycleEmitter,
    container.selfController.getSelfParticipant(),
    scope,
    container.participantController,
    container.hostController,
) {
    init {
        val socket = container.chatConnection
        socket.subscribe(InboundSocketEvent.WEB_SOCKET_WAITLIST_PEER_ADDED, object : SocketMessageListener {
            override suspend fun onMessage(event: SocketEnvelope) {
                val peer = event.payload as WebSocketWaitlistedPeer
                addRequest(peer.id, peer.userId, peer.name)
            }
        })
        socket.subscribe(InboundSocketEvent.WEB_SOCKET_PEER_JOINED, object : SocketMessageListener {
            override suspend fun onMessage(event: SocketEnvelope) {
                removeRequest((event.payload as WebSocketMeetingPeerUser).id)
            }
        })
        socket.subscribe(InboundSocketEvent.WEB_SOCKET_WAITLIST_ACCEPTED, object : SocketMessageListener {
            override suspend fun onMessage(event: SocketEnvelope) {
                container.lifecycleEmitter.dispatchEvent { it.onWaitlistEntryAccepted() }
                scope.launch { container.roomNodeJoiner.joinRoom() }
            }
        })
        socket.subscribe(InboundSocketEvent.WEB_SOCKET_WAITLIST_REJECTED, object : SocketMessageListener {
            override suspend fun onMessage(event: SocketEnvelope) {
                container.lifecycleEmitter.dispatchEvent { it.onWaitlistEntryRejected() }
            }
        })
    }

    private suspend fun answer(event: OutboundSocketEvent, participant: WaitlistedParticipant): Result<Unit, Exception> {
        val reply = container.chatConnection.sendForResult(event, JsonObject(mapOf("id" to JsonPrimitive(participant.id))))
        return when (reply) {
            is Result.Success -> if (reply.value.contains("\"success\":true")) Result.Success(Unit)
                else Result.Failure(Exception("the room node refused ${event.type()} for ${participant.id}"))
            is Result.Failure -> Result.Failure(Exception("no answer to ${event.type()}"))
        }
    }

    override suspend fun sendAcceptRequest(participantId: WaitlistedParticipant) =
        answer(OutboundSocketEvent.ACCEPT_WAITLISTED_PEER, participantId)

    override suspend fun sendAcceptAll(participants: List<WaitlistedParticipant>): Result<List<WaitlistedParticipant>, Exception> =
        Result.Success(participants.filter { answer(OutboundSocketEvent.ACCEPT_WAITLISTED_PEER, it) is Result.Success })

    override suspend fun sendRejectRequest(participant: WaitlistedParticipant) =
        answer(OutboundSocketEvent.REJECT_WAITLISTED_PEER, participant)
}
