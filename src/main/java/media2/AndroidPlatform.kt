/*
 * Provides the Android implementations of the platform helpers: string encoding, clock and date
 * formatting, device and battery details, UI-thread dispatch, reading files from content URIs,
 * crash logging, and reading a meeting id from an auth token. Most methods read Android system
 * state directly. Battery level and file loading go through the application object, which battery
 * level reaches by asking the provider for its platform utils. The activity passed in supplies
 * both the UI thread and the application.
 */
package media2

import android.app.Activity
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.provider.OpenableColumns
import android.util.Base64
import observability.DyteLogger
import java.io.FileNotFoundException
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import org.json.JSONObject

class AndroidPlatform(
    private val activity: Activity,
    private val utilsProvider: PlatformUtilsProvider
) : PlatformUtils {

    /**
     * Decodes with the URL-safe alphabet, where '-' and '_' stand in for '+' and '/', and reads
     * the bytes as UTF-8 text.
     */
    private fun decodeBase64(base64: String): String {
        val decodedBytes = Base64.decode(base64, Base64.URL_SAFE)
        return String(decodedBytes, Charsets.UTF_8)
    }

    /**
     * Logs the throwable first and then hands it to the handler that was installed before, so any
     * earlier crash behaviour still runs. If there was no previous handler, the throwable is only
     * logged.
     */
    private fun reportUncaughtException(
        defaultHandler: Thread.UncaughtExceptionHandler?,
        thread: Thread,
        throwable: Throwable
    ) {
        DyteLogger.logException("unhandled_exception", throwable)
        defaultHandler?.uncaughtException(thread, throwable)
    }

    /**
     * Reads the whole content into memory. A null stream from the resolver becomes an IOException,
     * and use closes the stream even if reading throws.
     */
    private fun readStreamBytes(resolver: ContentResolver, uri: Uri): ByteArray {
        val stream = resolver.openInputStream(uri)
            ?: throw IOException("Could not open input stream to read file")
        return stream.use { it.readBytes() }
    }

    override fun urlEncode(stringToEncode: String): String {
        // Form-encodes as UTF-8, so a space becomes '+': "a b&c" gives "a+b%26c".
        return URLEncoder.encode(stringToEncode, "UTF-8")
    }

    override fun formatTime(millis: Long): String {
        // Uses a 24-hour clock in the device's default time zone, for example 14:05.
        return SimpleDateFormat("HH:mm").format(Date(millis))
    }

    override fun getBatteryLevel(): String {
        // Goes back through the provider to reach the application, then asks its battery service
        // for the remaining capacity as a percentage and returns it as text such as "87".
        val bm = utilsProvider.getPlatformUtils().getApplication().let {
            it as Context
            it.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        }
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).toString()
    }

    override fun getTimestamp(): String {
        // SimpleDateFormat's S counts milliseconds, so three S letters and a literal 000 give six
        // fraction digits: 123 ms gives "...00.123000Z". UTC is set so the literal 'Z' is accurate.
        val simpleDateFormat = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'")
        simpleDateFormat.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return simpleDateFormat.format(java.util.Date())
    }

    override fun getDeviceModelInfo(): String {
        // Joins model, manufacturer and SDK level with " | ", giving for example "M | F | 33".
        var model = Build.MODEL + " | "
        model += Build.MANUFACTURER + " | "
        model += Build.VERSION.SDK_INT
        return model
    }

    override fun generateUuid(): String {
        return UUID.randomUUID().toString()
    }

    override fun getPlatformType(): String {
        return "android"
    }

    override fun getCurrentTime(): Long {
        return System.currentTimeMillis()
    }

    override fun getDeviceType(): String {
        return "android"
    }

    override fun runOnUiThread(runnable: () -> Unit) {
        activity.runOnUiThread { runnable() }
    }

    override fun getPlatformFile(uri: Uri): PlatformFile? {
        // Returns null when the application is not an Application instance. It also returns null
        // when the resolver has no row for the URI.
        val context = (getApplication() as? Application)?.applicationContext ?: return null
        val resolver = context.contentResolver
        try {
            val cursor = resolver.query(uri, null, null, null, null) ?: return null
            cursor.use { cur ->
                val nameIndex = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cur.getColumnIndex(OpenableColumns.SIZE)
                // Only the first row is used; an empty cursor falls through to null.
                if (cur.moveToFirst()) {
                    val name = cur.getString(nameIndex)
                    val size = cur.getLong(sizeIndex)
                    val mimeType = resolver.getType(uri)
                    // The size passed on comes from the provider's SIZE column, not from the
                    // number of bytes read.
                    val bytes = readStreamBytes(resolver, uri)
                    return PlatformFile(name, bytes, size, mimeType)
                }
            }
            return null
        } catch (e: FileNotFoundException) {
            // FileNotFoundException extends IOException, so this catch has to come before the next
            // one. It is logged as a message rather than as an exception.
            DyteLogger.log("DyteAndroidPlatform | getPlatformFile | ${e.message} | uri=$uri")
            return null
        } catch (e: IOException) {
            DyteLogger.logException("DyteAndroidPlatform | getPlatformFile | uri=$uri", e)
            return null
        } catch (e: Exception) {
            // Any other failure is logged and also becomes null, so callers get either a file or
            // null.
            DyteLogger.logException("DyteAndroidPlatform | getPlatformFile | uri=$uri", e)
            return null
        }
    }

    override fun getActivity(): Any {
        return activity
    }

    override fun getApplication(): Any {
        return activity.application
    }

    override fun getDeviceName(): String {
        return Build.MANUFACTURER + " | " + Build.MODEL
    }

    override fun getSdkVersion(): String {
        return Build.VERSION.SDK_INT.toString()
    }

    override fun installCrashHandler() {
        // The current handler is captured before it is replaced, so the new one can chain to it
        // instead of calling itself.
        val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            reportUncaughtException(defaultExceptionHandler, thread, throwable)
        }
    }

    override fun getMeetingIdFromToken(authToken: String): String? {
        return try {
            // Splits the token on dots and decodes the second segment as a JSON payload. A payload
            // without a meetingId key yields null.
            val parts = authToken.split(".").toTypedArray()
            val payloadJson = JSONObject(decodeBase64(parts[1]))

            if (payloadJson.has("meetingId")) {
                val id = payloadJson.getString("meetingId")
                id
            } else {
                null
            }
        } catch (e: UnsupportedEncodingException) {
            // Only an encoding error is turned into IllegalArgumentException; JSON parse errors
            // reach the caller unchanged.
            throw IllegalArgumentException("Invalid auth token")
        }
    }

    override fun getPlatformCoreName(): String {
        return "android-core"
    }
}
