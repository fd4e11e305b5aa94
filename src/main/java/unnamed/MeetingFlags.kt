package unnamed

/** A handle that undoes a subscription when it is destroyed. */
class MeetingFlags(private val onDestroy: () -> Unit) {
    fun destroy() = onDestroy()
}
