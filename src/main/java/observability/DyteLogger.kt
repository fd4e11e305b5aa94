/*
 * Collects log entries in memory and sends them in batches to the controller's API service. init
 * stores the controller and builds the meeting metadata on the controller's coroutine scope. It
 * then loops forever, flushing up to 500 entries every 7000 ms. Error-level entries also trigger
 * an immediate full flush through pushAllNow. processLogs removes a batch only after the send call
 * returns without throwing, and setPostInitInfo later replaces the room name and organization id
 * sent with every batch.
 */
package observability

import config.DebugConfig
import controllers.Controller
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.network.JsonProvider

object DyteLogger {
    private var controller: Controller? = null

    /**
     * The timer loop starts only after the metadata is assigned, so periodic flushes run with
     * metadata set. The loop never ends by itself and lasts as long as the scope.
     */
    fun init(c: Controller) {
        controller = c
        val pu = c.sdk().platform()
        val mc = c.metaController()
        c.coroutineScope().launch {
            meetingMetaData = MeetingMetaData(
                mc.getBrandId(),
                mc.getRoomName(),
                mc.participantId,
                DebugConfig.meetingId(),
                true,
                pu.sdkVersion(),
                pu.deviceModel(),
                pu.getDeviceType(),
                pu.osName(),
                pu.appVersion(),
                pu.platformVersion(),
            )
            startTimerContinuous(7000)
        }
    }

    fun pushAllNow() {
        // Before init there is no scope, so the call does nothing.
        val scope = (controller?.coroutineScope() ?: return)
        scope.launch {
            processLogs(true)
        }
    }

    fun setPostInitInfo(organizationId: String, roomName: String) {
        val scope = (controller?.coroutineScope() ?: return)
        scope.launch {
            meetingMetaData = meetingMetaData.copy(
                roomName = roomName,
                organizationId = organizationId,
            )
        }
    }

    /**
     * Read by every processLogs call. If it is not yet assigned, the read throws, and processLogs'
     * catch turns that into a skipped batch with the entries kept.
     */
    private lateinit var meetingMetaData: MeetingMetaData

    /**
     * Sequence number stamped on each entry and incremented after each append; nothing here resets
     * it.
     */
    private var logCount = 0
    private val logs = ArrayList<LogEntry>()

    /**
     * Entries logged before init only reach the console, when debug is enabled, and are not
     * queued.
     */
    @Synchronized
    private fun log(message: String, level: LogLevel, params: Map<String, String?>?) {
        if (DebugConfig.isEnabled()) {
            println("dytelog:: " + level + " " + message)
        }

        val c = controller
        if (c != null) {
            val scope = c.coroutineScope()
            // The append runs asynchronously, so an entry may land in the list after the caller
            // returns.
            scope.launch {
                withContext(c.coroutineScope().coroutineContext) {
                    logs.add(
                        LogEntry(
                            logCount,
                            message,
                            c.sdk().platform().currentTime(),
                            level,
                            params
                        )
                    )
                    logCount += 1
                    // flush on error
                    val isErrorLogEmitted = level == LogLevel.error
                    if (isErrorLogEmitted) {
                        pushAllNow()
                    }
                }
            }
        }
    }

    val instance: DyteLogger get() = this

    fun log(message: String) = info(message)

    fun debug(message: String, params: Map<String, String>? = null) {
        log(message, LogLevel.debug, params)
    }

    fun info(message: String, params: Map<String, String>? = null) {
        log(message, LogLevel.info, params)
    }

    fun warn(message: String, params: Map<String, String>? = null) {
        log(message, LogLevel.warn, params)
    }

    fun error(message: String, params: Map<String, String>? = null) {
        log(message, LogLevel.error, params)
    }

    /**
     * Routes a throwable through logException, so it is stored at error level with its message,
     * stack trace and an exception flag.
     */
    fun error(message: String, e: Throwable) = logException(message, e)

    fun logError(message: String) = error(message)

    fun logEvent(message: String, params: Map<String, String>) = info(message, params)

    /**
     * e.message may be null, which is why the params map allows null values.
     */
    fun logException(message: String, e: Throwable) {
        log(
            message, LogLevel.error, mapOf(
                "error.message" to e.message,
                "error.stack" to e.stackTraceToString(),
                "error.isException" to "true"
            )
        )
    }

    private suspend fun processLogs(all: Boolean) {
        // The periodic path caps a batch at the 500 oldest entries, while pushAllNow passes all to
        // take every entry; with fewer entries, take returns them all.
        val toPublish = logs.take(if (all) Int.MAX_VALUE else 500)
        if (toPublish.isEmpty()) return
        var publishing: List<LogEntry> = toPublish
        // if the payload is too big, only send the warn & error logs
        try {
            var payload =
                LogPayload(meetingMetaData, publishing.map { it.toPayload() }, "mobile-core")
            // Serialize the payload
            val serializedPayload = JsonProvider.json.encodeToString(LogPayload.serializer(), payload)
            val byteArray = serializedPayload.toByteArray()
            // Size is compared in whole kilobytes after integer division. For example, 155,000
            // bytes gives 151 and triggers filtering, while 153,600 bytes gives exactly 150 and is
            // sent unchanged.
            if (byteArray.size / 1024 > 150) {
                // Debug and info entries of this batch are dropped and not retried.
                publishing = toPublish.filter { it.level == LogLevel.warn || it.level == LogLevel.error }
                payload =
                    LogPayload(meetingMetaData, publishing.map { it.toPayload() }, "mobile-core")
            }
            // A throw from the send leaves every entry queued for the next attempt, because the
            // catch returns before removal.
            controller?.apiService()?.sendOtelLogs(payload)
        } catch (e: Exception) {
            return
        }
        // remove the published logs from the ones to be published
        try {
            // Only the selected entries are removed. Entries added during the send stay queued.
            logs.removeAll(toPublish)
        } catch (e: Exception) {
            return
        }
    }

    /**
     * Each round flushes at most 500 entries and then waits delayMillis, so a backlog drains by up
     * to 500 entries per interval, plus any error-triggered full flushes.
     */
    private suspend fun startTimerContinuous(delayMillis: Long) {
        while (true) {
            processLogs(false)
            delay(delayMillis)
        }
    }
}
