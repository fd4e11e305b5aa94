package socketlog

/** Where the room-node socket's own lines go. */
interface LogListener {
    fun debug(message: String)
    fun info(message: String)
    fun warn(message: String)
    fun error(message: String)
}

object SocketLogger {
    @Volatile private var current: LogListener? = null

    fun setListener(listener: LogListener) {
        current = listener
    }
}
