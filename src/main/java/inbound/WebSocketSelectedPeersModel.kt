/*
 * Inbound payload with a required list of peer ids plus two optional lists that default to null,
 * not empty, when absent.
 */
package inbound

import io.evbenor.core.socket.events.payloadmodel.InboundPayload
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketSelectedPeersModel(
    val peerIds: List<String>,
    val compulsoryPeers: List<String>? = null,
    val removedPeerIds: List<String>? = null,
) : InboundPayload()
