package socketlogging

/** Where the edge socket client writes its log lines. */
interface SocketLogger {
    fun debug(message: String)
    fun info(message: String)
    fun warn(message: String)
    fun error(message: String)
    fun d(message: String) = debug(message)
}
