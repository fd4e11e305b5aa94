package socket

import app.chat.network.ChannelHandler
import envelope.SocketEnvelope

/** A room-node push handler that takes the whole message. */
interface SocketMessageListener : ChannelHandler {
    suspend fun onMessage(event: SocketEnvelope)

    override suspend fun handle(message: SocketEnvelope) = onMessage(message)
}
