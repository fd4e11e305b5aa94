package logging

import android.util.Log

/**
 * The meeting client's local log: every line goes to the platform log under the tag "DyteSdk".
 * The other logger names the client's files use (Logger, AppLogger, log) are imported as this one.
 */
object SdkLogger {
    private const val TAG = "DyteSdk"

    val instance: SdkLogger get() = this

    fun debug(message: String) { Log.d(TAG, message) }
    fun info(message: String) { Log.i(TAG, message) }
    fun warn(message: String) { Log.w(TAG, message) }
    fun error(message: String) { Log.e(TAG, message) }
    fun log(message: String) = info(message)
    fun logInfo(message: String) = info(message)
    fun logWarning(message: String) = warn(message)
    fun logError(message: String) = error(message)
    fun logException(message: String, e: Throwable) { Log.e(TAG, message, e) }
    fun exception(message: String, e: Throwable) = logException(message, e)

    // With the values a line is about.
    fun debug(message: String, data: Map<String, Any?>?) = debug("$message $data")
    fun info(message: String, data: Map<String, Any?>?) = info("$message $data")
    fun error(message: String, data: Map<String, Any?>?) = error("$message $data")
}
