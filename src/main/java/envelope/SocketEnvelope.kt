package envelope

import events.InboundSocketEvent
import io.evbenor.core.socket.events.payloadmodel.InboundPayload

/** One room-node message: its type string, the push event it is (null for a reply) and its decoded payload. */
class SocketEnvelope(val type: String, val event: InboundSocketEvent?, val payload: InboundPayload?) {
    fun event(): InboundSocketEvent = event ?: throw IllegalStateException("$type is not a server push")
    fun payload(): InboundPayload? = payload
}
