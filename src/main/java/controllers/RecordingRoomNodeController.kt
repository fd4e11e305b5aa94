/*
 * Keeps a set of host peer ids that is shared by the room-join path and two socket subscriptions,
 * and starts or stops recording when that set moves between empty and non-empty. onRoomJoined
 * seeds the set from the peers already in the room. setupEvents registers handlers for peer-joined
 * and peer-left events. Every update runs in a coroutine launched on the base controller's scope.
 */
package controllers

import app.network.ApiClient
import events.InboundSocketEvent
import inbound.WebSocketMeetingPeerUser
import inbound.WebSocketPeerLeft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import events.ControllerLifecycle
import envelope.SocketEnvelope
import zaltevio.JoinRoomModel
import app.chat.network.ChannelHandler
import app.chat.network.RoomNodeSocketService

/**
 * Starts recording when the first host joins and stops it once no
 * host is left in the room.
 */
class RecordingRoomNodeController(
    apiClient: ApiClient,
    enabled: Boolean,
    private val socket: RoomNodeSocketService,
    scope: CoroutineScope
) : BaseNodeController(apiClient, enabled, scope), ControllerLifecycle {
    /**
     * Holds only host ids; its size alone decides when recording starts or stops.
     */
    private val peerIds = mutableSetOf<String>()

    /**
     * Adds the peers that are already in the room when it is joined.
     */
    override fun onRoomJoined(webSocketJoinRoomModel: JoinRoomModel) {
        // Selects the ControllerLifecycle implementation of onRoomJoined before seeding peers.
        super<ControllerLifecycle>.onRoomJoined(webSocketJoinRoomModel)
        scope.launch {
            webSocketJoinRoomModel.peers.forEach { peerUser ->
                addJoinedPeer(peerUser)
            }
        }
    }

    private fun addJoinedPeer(peer: WebSocketMeetingPeerUser) {
        // Non-hosts and ids already tracked are skipped, so a host listed at join and announced
        // again adds nothing.
        if (peer.flags.isHost() && !peerIds.contains(peer.id)) {
            peerIds.add(peer.id)

            // Only the change from zero to one host starts recording: if hosts A then B join, size
            // 1 starts it and size 2 does nothing.
            if (peerIds.size == 1) {
                startRecording()
            }
        }
    }

    override fun setupEvents() {
        socket.subscribe(InboundSocketEvent.WEB_SOCKET_PEER_JOINED, object : ChannelHandler {
            override suspend fun handle(event: SocketEnvelope) {
                scope.launch {
                    // A payload of any other type makes this cast throw inside the launched
                    // coroutine.
                    val peer = event.payload as WebSocketMeetingPeerUser
                    addJoinedPeer(peer)
                }
            }
        })

        socket.subscribe(InboundSocketEvent.WEB_SOCKET_PEER_LEFT, object : ChannelHandler {
            override suspend fun handle(event: SocketEnvelope) {
                scope.launch {
                    // Payloads of other types are ignored.
                    if (event.payload is WebSocketPeerLeft) {
                        val peer = event.payload
                        if (peerIds.contains(peer.id)) {
                            peerIds.remove(peer.id)

                            // If A and B are tracked, A leaving leaves size 1, and B leaving
                            // reaches 0 and stops recording.
                            if (peerIds.size == 0) {
                                stopRecording()
                            }
                        }
                    }
                }
            }
        })
    }
}
