package config

/** Debug switches of the meeting client, read from system properties. */
object DebugConfig {
    fun isEnabled(): Boolean = System.getProperty("meeting.debug") == "true"
    fun meetingId(): String = System.getProperty("meeting.debug.meetingId", "")
}
