package socket

/** A chat message of the socket, its text or file JSON in message, its time in seconds. */
data class SocketChatMessage(val type: Int, val displayName: String, val userId: String, val message: String, val time: Long, val id: String)
