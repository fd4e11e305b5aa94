/*
 * Inbound payload that keeps its single field as an untyped JsonElement, so any JSON shape is
 * accepted.
 */
package inbound

import io.evbenor.core.socket.events.payloadmodel.InboundPayload
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class WebSocketRoomMessage(
    val payload: JsonElement,
) : InboundPayload()
