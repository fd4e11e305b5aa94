/*
 * Maps a socket chat message to a text, image or file chat message, chosen by its numeric type.
 * The message's seconds-based time is formatted for display; if formatting fails, mapping stops
 * with an error. Any unknown type throws.
 */
package chat

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import media2.PlatformUtils
import socket.SocketChatMessage
import waitlist.ChatMessage
import waitlist.FileChatMessage
import waitlist.ImageChatMessage
import waitlist.TextChatMessage

internal class SocketMessageMapper(
    private val timeFormatter: PlatformUtils,
) {
    /**
     * Any exception from the formatter becomes null. Callers turn that null into
     * IllegalStateException("Message time is null"), so a formatting failure is reported the same
     * way as a missing time.
     */
    private fun formatTimestamp(time: Long): String? {
        return try {
            timeFormatter.getDisplayTime(time * 1000)
        } catch (_: Exception) {
            null
        }
    }

    fun toChatMessage(socketChatMessage: SocketChatMessage): ChatMessage {
        return when (socketChatMessage.type) {
            // text message
            0 -> TextChatMessage(
                socketChatMessage.displayName,
                socketChatMessage.userId,
                false,
                null,
                socketChatMessage.message,
                formatTimestamp(socketChatMessage.time) ?: error("Message time is null"),
                socketChatMessage.id,
            )
            // image message
            1 -> ImageChatMessage(
                socketChatMessage.displayName,
                socketChatMessage.userId,
                false,
                null,
                socketChatMessage.message,
                formatTimestamp(socketChatMessage.time) ?: error("Message time is null"),
                socketChatMessage.id,
            )
            // file message, payload is a JSON object with name, size and link
            2 -> {
                // Parsing throws on invalid JSON. getValue throws NoSuchElementException for a
                // missing key, and .long throws if size is not an integer. For example, a payload
                // of {"name":"a.pdf","size":2048,...} gives name a.pdf and size 2048.
                val messageFile: JsonElement = Json.parseToJsonElement(socketChatMessage.message)
                val data: JsonObject = messageFile.jsonObject
                val name = data.getValue("name").jsonPrimitive.content
                val size = data.getValue("size").jsonPrimitive.long
                val link = data.getValue("link").jsonPrimitive.content
                // The file name from the JSON fills the argument where the text and image branches
                // pass the raw message. The link and size are passed as extra arguments.
                FileChatMessage(
                    socketChatMessage.displayName,
                    socketChatMessage.userId,
                    false,
                    null,
                    name,
                    formatTimestamp(socketChatMessage.time) ?: error("Message time is null"),
                    link,
                    size,
                    socketChatMessage.id,
                )
            }
            else -> {
                // Any type other than 0, 1 or 2, such as 3, throws instead of being skipped.
                throw UnsupportedOperationException("Message type ${socketChatMessage.type} not supported")
            }
        }
    }
}
