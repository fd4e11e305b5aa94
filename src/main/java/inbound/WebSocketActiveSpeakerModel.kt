/*
 * Inbound payload pairing a peer id with its volume; both fields are required when decoding.
 */
package inbound

import io.evbenor.core.socket.events.payloadmodel.InboundPayload
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketActiveSpeakerModel(
    val peerId: String,
    val volume: Int,
) : InboundPayload()
