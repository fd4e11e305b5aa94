package observability

import kotlinx.serialization.Serializable

@Suppress("EnumEntryName")
enum class LogLevel { debug, info, warn, error }

/** Who logs: the meeting and the device, sent with every batch. */
@Serializable
data class MeetingMetaData(
    val brandId: String,
    val roomName: String,
    val participantId: String,
    val meetingId: String,
    val isMobile: Boolean,
    val sdkVersion: String,
    val deviceModel: String,
    val deviceType: String,
    val osName: String,
    val appVersion: String,
    val platformVersion: String,
    val organizationId: String = "",
)

@Serializable
data class LogEntryPayload(val index: Int, val message: String, val time: Long, val level: String, val params: Map<String, String?>?)

class LogEntry(val index: Int, val message: String, val time: Long, val level: LogLevel, val params: Map<String, String?>?) {
    fun toPayload() = LogEntryPayload(index, message, time, level.name, params)
}

/** One batch of log entries for the telemetry endpoint. */
@Serializable
data class LogPayload(val meta: MeetingMetaData, val logs: List<LogEntryPayload>, val service: String)

/** Times named steps of the meeting. */
interface TraceHandler {
    fun startTrace(id: String)
    fun endTrace(id: String)
}
