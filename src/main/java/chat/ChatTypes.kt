package chat

/** A chat message's kind, by the number the sockets carry. */
enum class MessageType(val code: Int) {
    TEXT(0), IMAGE(1), FILE(2);

    val typeId get() = code
}

/** Told the room's chat id, under which its files are stored. */
interface ParticipantMetadata {
    fun setChatUuid(uuid: String)
}
