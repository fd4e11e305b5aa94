package waitlist

/** A message of the meeting chat, as the chat controllers make it from the sockets' payloads. */
sealed class ChatMessage(
    val userId: String,
    val displayName: String,
    val isSelf: Boolean,
    val isPrivate: Boolean?,
    val formattedTime: String,
    val id: String?,
)

class TextChatMessage(
    userId: String, displayName: String, isSelf: Boolean, isPrivate: Boolean?,
    val message: String, formattedTime: String, id: String? = null,
) : ChatMessage(userId, displayName, isSelf, isPrivate, formattedTime, id)

class ImageChatMessage(
    userId: String, displayName: String, isSelf: Boolean, isPrivate: Boolean?,
    val uri: String, formattedTime: String, id: String? = null,
) : ChatMessage(userId, displayName, isSelf, isPrivate, formattedTime, id)

class FileChatMessage(
    userId: String, displayName: String, isSelf: Boolean, isPrivate: Boolean?,
    val fileName: String, formattedTime: String, val uri: String, val size: Long, id: String? = null,
) : ChatMessage(userId, displayName, isSelf, isPrivate, formattedTime, id)
