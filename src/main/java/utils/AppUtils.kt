package utils

import android.app.Activity
import android.content.Context
import com.galridex.reader.entities.StoreHomeEntity
import com.galridex.reader.models.HomeFeedResponse
import java.text.SimpleDateFormat
import android.content.Intent
import android.text.InputFilter
import android.util.Patterns
import api.client.ApiClient
import app.common.SessionUtility
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.home.activities.HomeActivity
import java.io.File

/** Helpers of the sign-up screens. */
object AppUtils {

    /** Ends the pending sign-up: the cart kept for it and the post-checkout sign-up data. */
    @JvmStatic
    fun clearSession(activity: Activity) {
        val session = SessionUtility.getInstance(activity)
        session.putString("cart_bundle", "")
        session.putString("cart_response", "")
        session.setPostCheckoutV2UserJson(null)
        session.setPostCheckoutExtras(null)
        session.setSignUpFlow(false)
    }

    /** The main screen, as the first screen of a new task. */
    @JvmStatic
    fun createIntent(activity: Activity): Intent =
        Intent(activity, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

    @JvmStatic
    fun deleteDirectory(dir: File): Boolean = dir.deleteRecursively()

    @JvmStatic
    fun getFolderSize(dir: File): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    @JvmStatic
    fun formatDate(millis: Long, pattern: String): String = common.AppUtils.formatDate(millis, pattern)

    /** Drops whitespace typed into a field. */
    @JvmStatic
    fun getDisableWhiteSpaceInputFilter(): InputFilter = InputFilter { source, start, end, _, _, _ ->
        val kept = StringBuilder()
        for (i in start until end) if (!Character.isWhitespace(source[i])) kept.append(source[i])
        if (kept.length == end - start) null else kept
    }

    /** Fetches the logged-in user's profile (user/getById) and keeps it in the session. */
    @JvmStatic
    fun storeUser(userData: Map<String, String>?) {
        if (userData.isNullOrEmpty()) return
        try {
            val response = ApiClient.get("user/getById", HashMap())
            if (response.statusCode == 200) SessionUtility.getInstance(ApplicationLevel.getInstance()).saveUserJson(response.body)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun isValidEmail(email: String): Boolean = email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /** At least one letter, one digit and one character that is neither. */
    @JvmStatic
    fun isValidPassword(password: String): Boolean =
        password.any { it.isLetter() } && password.any { it.isDigit() } && password.any { !it.isLetterOrDigit() }

    // store

    fun isNetworkAvailable(context: Context?): Boolean = context != null && common.AppUtils.isNetworkAvailable(context)

    /** A curated filter of the store as a feed section: its title and its query. */
    fun toStoreHomeEntity(filter: HomeFeedResponse.StoreFilter): StoreHomeEntity =
        StoreHomeEntity(filter.title).apply { queryData = filter.queryData?.toString() }

    fun getCurrencySymbol(currency: String?): String = common.AppUtils.currencySymbol(currency ?: "INR")

    /** A server date in epoch milliseconds: read with the format, else as ISO-8601; -1 when it is neither. */
    fun parseToMillis(date: String?, format: SimpleDateFormat): Long {
        if (date.isNullOrEmpty()) return -1L
        return try {
            format.parse(date)!!.time
        } catch (e: Exception) {
            try { java.time.Instant.parse(date).toEpochMilli() } catch (e: Exception) { -1L }
        }
    }

    /** An ISO-8601 server date in the pattern, in the device's zone. */
    fun formatDate(date: String, pattern: String): String =
        formatDate(parseToMillis(date, SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")), pattern)

    /** Opens links in the device's browser; null when no app opens a web page. */
    fun getExternalLinkOpener(activity: Activity): browser.ExternalLinkOpener? =
        if (common.AppUtils.getLinkOpener(activity) != null) browser.ExternalLinkOpener() else null

    /** Minutes from now to the date (its start, in the format's zone); negative once it has passed. */
    fun getMinutesUntil(date: String, format: SimpleDateFormat): Long =
        ((format.parse(date)?.time ?: 0L) - System.currentTimeMillis()) / 60000
}
