package inbound

import io.evbenor.core.socket.events.payloadmodel.InboundPayload
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/** A room-node chat message: the sender sends its text as "message"; the time is in seconds. */
@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
@Serializable
data class WebSocketChatMessage(
    val type: Int,
    val userId: String,
    val displayName: String,
    @JsonNames("message") val text: String? = null,
    val link: String? = null,
    val name: String? = null,
    val size: Long? = null,
    val time: Long? = null,
) : InboundPayload()

@Serializable
data class WebSocketChatMessagesModel(val messages: List<WebSocketChatMessage>? = null) : InboundPayload()
