package media2

import android.net.Uri

/** What the meeting client asks of the platform it runs on. */
interface PlatformUtils {
    fun urlEncode(stringToEncode: String): String
    fun formatTime(millis: Long): String
    fun getDisplayTime(millis: Long) = formatTime(millis)
    fun getBatteryLevel(): String
    fun getTimestamp(): String
    fun getDeviceModelInfo(): String
    fun generateUuid(): String
    fun getPlatformType(): String
    fun getCurrentTime(): Long
    fun getDeviceType(): String
    fun runOnUiThread(runnable: () -> Unit)
    fun getPlatformFile(uri: Uri): PlatformFile?
    fun getActivity(): Any
    fun getApplication(): Any
    fun getDeviceName(): String
    fun getSdkVersion(): String
    fun installCrashHandler()
    fun getMeetingIdFromToken(authToken: String): String?
    fun getPlatformCoreName(): String
}

/** A file the user picked, read whole. */
class PlatformFile(val name: String, val bytes: ByteArray, val size: Long, val mimeType: String?)
