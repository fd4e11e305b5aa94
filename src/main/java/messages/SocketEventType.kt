package messages

/** The socket.io events of the room node. */
enum class SocketEventType(private val eventName: String) {
    SEND_MESSAGE("event://client-simple-message"),
    SERVER_MESSAGE("event://server-simple-message");

    fun eventName() = eventName
}
