package app.hive

import media.edge.PeerJoinCompleteResponse
import socket.MessageListener

/** Joins the media room over the edge socket and binds the room's broadcasts. */
interface ConsumerPeerInfo {
    suspend fun completeJoinRoom(): PeerJoinCompleteResponse?
    suspend fun joinRoom(roomId: String?, peerId: String?, hidden: Boolean)
    fun bindBroadcastHandlers(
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
    )
}
