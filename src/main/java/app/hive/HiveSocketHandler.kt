/*
 * Wraps a socket service to join a room, confirm the join and register listeners for room
 * broadcast events. joinRoom sends a JoinRoomRequest without waiting for a reply. completeJoinRoom
 * sends the self-join-complete event as a request-response call and decodes the reply. Both join
 * methods log exceptions instead of rethrowing, so callers learn of a failure only through a null
 * return from completeJoinRoom. bindBroadcastHandlers registers each supplied listener under its
 * own event id.
 */
package app.hive

import kotlinx.serialization.json.Json
import logging.SdkLogger as Logger
import media.edge.JoinRoomRequest
import media.edge.PeerJoinCompleteRequest
import media.edge.PeerJoinCompleteResponse
import media2.PlatformUtils
import socket.MessageListener
import socket.SocketApi
import socket.SocketEvents

class HiveSocketHandler(
    private val socketService: SocketApi,
    private val json: Json,
    private val timeProvider: PlatformUtils,
) : ConsumerPeerInfo {

    /**
     * Resolves to the decoded reply, or to null when the call, the decoding or a missing reply
     * throws.
     */
    override suspend fun completeJoinRoom(): PeerJoinCompleteResponse? {
        return try {
            // The request is built with its default field values and turned into bytes by the
            // message's ADAPTER.
            val request = PeerJoinCompleteRequest()
            val encodedRequest = PeerJoinCompleteRequest.ADAPTER.encode(request)
            val response =
                socketService.requestResponse(
                    SocketEvents.Event.SELF_JOIN_COMPLETE.id,
                    encodedRequest
                )

            // A null reply makes !! throw, which lands in the catch below and yields null.
            PeerJoinCompleteResponse.ADAPTER.decode(response!!)
        } catch (e: Exception) {
            Logger.instance.logError("HiveSocketHandler: Error on complete join room: ${e.message}")
            null
        }
    }

    override suspend fun joinRoom(
        roomId: String?,
        peerId: String?,
        hidden: Boolean
    ) {
        // Arguments follow the constructor's positional order (peerId, hidden, roomId), and the
        // nullable ids are passed through unchanged.
        val request = JoinRoomRequest(peerId, hidden, roomId)
        // Send errors are only logged, so the caller cannot tell whether the join request went
        // out.
        try {
            socketService.send(
                SocketEvents.Event.JOIN_ROOM.id,
                JoinRoomRequest.ADAPTER.encode(request)
            )
        } catch (e: Exception) {
            Logger.instance.logError("HiveSocketHandler: Error on join room: ${e.message}")
        }
    }

    /**
     * Each listener maps to exactly one event id, and nothing here removes them.
     */
    override fun bindBroadcastHandlers(
        onPeerJoinedBroadcast: MessageListener,
        onPeerProducerCreateBroadcast: MessageListener,
        onPeerProducerToggleBroadcast: MessageListener,
        onSelectedPeer: MessageListener,
        onSelectedPeerDiff: MessageListener,
        onPeerLeaveBroadcast: MessageListener,
        onPeerProducerCloseBroadcast: MessageListener,
        onGlobalPeerPinBroadcast: MessageListener,
        onBroadcastMessage: MessageListener,
        onMediaRoomTerminationBroadcast: MessageListener,
    ) {
        socketService.addListener(
            SocketEvents.Event.PEER_JOINED_BROADCAST.id,
            onPeerJoinedBroadcast
        )

        socketService.addListener(
            SocketEvents.Event.PEER_PRODUCER_CREATE_BROADCAST.id,
            onPeerProducerCreateBroadcast
        )
        socketService.addListener(
            SocketEvents.Event.PEER_PRODUCER_TOGGLE_BROADCAST.id,
            onPeerProducerToggleBroadcast
        )
        socketService.addListener(
            SocketEvents.Event.SELECTED_PEER.id,
            onSelectedPeer
        )
        socketService.addListener(
            SocketEvents.Event.SELECTED_PEER_DIFF.id,
            onSelectedPeerDiff
        )
        socketService.addListener(
            SocketEvents.Event.PEER_LEAVE_BROADCAST.id,
            onPeerLeaveBroadcast
        )
        socketService.addListener(
            SocketEvents.Event.PEER_PRODUCER_CLOSE_BROADCAST.id,
            onPeerProducerCloseBroadcast
        )
        socketService.addListener(
            SocketEvents.Event.GLOBAL_PEER_PIN_BROADCAST.id,
            onGlobalPeerPinBroadcast
        )

        // This id comes from SocketEvents.BroadcastEvent, while every other listener here uses
        // SocketEvents.Event.
        socketService.addListener(
            SocketEvents.BroadcastEvent.BROADCAST_MESSAGE.id,
            onBroadcastMessage
        )
        socketService.addListener(
            SocketEvents.Event.MEDIA_ROOM_TERMINATION_BROADCAST.id,
            onMediaRoomTerminationBroadcast
        )
    }


}
