package app.common

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.entities.Subscription
import com.galridex.reader.onboarding.activities.LoginActivity
import com.spbmacademy.courses.R
import java.util.Locale
import kotlin.math.roundToInt

/** Sizes of the store's cards and images, price and count formats, and small screen helpers. */
object AppFlags {

    /** Set when the user posted or opened a review, so that course screens reload their ratings. */
    @JvmField
    var reviewsChanged = false

    fun getScreenWidth(context: Context): Float = context.resources.displayMetrics.widthPixels.toFloat()

    fun screenWidth(context: Context): Float = getScreenWidth(context)

    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    fun dpToPx(dp: Float): Int = dpToPxSystem(dp).roundToInt()

    fun dpToPxSystem(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    fun convertDpToPx(context: Context, dp: Float): Float = dpToPx(context, dp)

    fun scaleDp(dp: Float): Float = dpToPxSystem(dp)

    fun roundToInt(value: Float): Int = value.roundToInt()

    fun dp(context: Context, dp: Float): Float = dpToPx(context, dp)

    fun aspectHeight(width: Float): Float = getHeightForWidth(width)

    /** The discount of price on mrp in percent (mrp 1000, price 800 gives 20.0); null without an mrp. */
    fun discountPercent(mrp: Double, price: Double): Double? = if (mrp > 0) (mrp - price) * 100 / mrp else null

    /** The live sessions' outcome keys and their labels. */
    fun outcomeLabelMap(): HashMap<String, String> {
        val app = ApplicationLevel.getInstance()
        return hashMapOf(
            "certificate" to app.getLocalizedString(R.string.outcome_certificate, "outcome_certificate"),
            "recording" to app.getLocalizedString(R.string.outcome_recording, "outcome_recording"),
            "qna" to app.getLocalizedString(R.string.outcome_qna, "outcome_qna"))
    }

    /** Course covers are 16:9. */
    fun getHeightForWidth(width: Float): Float = width * 9f / 16f

    fun getCardHeight(width: Float): Int = getHeightForWidth(width).roundToInt()

    fun imageHeight(width: Int): Int = getCardHeight(width.toFloat())

    fun getOffersPagerHeight(width: Float): Int = getCardHeight(width)

    /** 950 stays "950", 1200 shows "1.2k", 2500000 "2.5M". */
    fun formatCount(count: Float): String = when {
        count >= 999_950 -> String.format(Locale.US, "%.1fM", count / 1_000_000).replace(".0M", "M")
        count >= 1_000 -> String.format(Locale.US, "%.1fk", count / 1_000).replace(".0k", "k")
        else -> count.toInt().toString()
    }

    fun getCoverVersion(version: String?): String = version ?: ""

    fun getCurrencySymbol(currency: String?): String = AppUtils.currencySymbol(currency ?: "INR")

    /** A plan that is on sale: enabled and with a price. */
    fun isValidSubscription(plan: Subscription?): Boolean =
        plan != null && plan.enabled && (plan.subscriptionDiscountedAmount ?: plan.subscriptionAmount ?: 0.0) > 0

    /** The line under the store's welcome when it has no courses yet (the organisation's text, else ours). */
    fun setStoreSubHeading(session: SessionUtility, activity: Activity, textView: TextView) {
        textView.text = session.getConfigValue("storeSubHeading").ifEmpty {
            ApplicationLevel.getInstance().getLocalizedString(R.string.store_sub_heading, "store_sub_heading")
        }
    }

    fun openUrl(activity: Activity, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** For a guest, asks them to log in (for the tab named by source) and returns true; false for a user. */
    fun showLoginPromptIfGuest(activity: Activity, source: String, message: String): Boolean {
        if (SessionUtility.getInstance(activity).isLoggedIn()) return false
        val app = ApplicationLevel.getInstance()
        AlertDialog.Builder(activity).setMessage(message)
            .setPositiveButton(app.getLocalizedString(R.string.login, "login")) { _, _ ->
                activity.startActivity(Intent(activity, LoginActivity::class.java).putExtra("GO_TO_TAB", source))
            }
            .setNegativeButton(app.getLocalizedString(R.string.cancel, "cancel"), null)
            .show()
        return true
    }

    /** "asha menon" shows as "Asha Menon". */
    fun capitalizeName(name: String): String =
        name.split(" ").joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.getDefault()) } }

    /** Text with HTML marks (<b>, colours) shown as styled text. */
    fun setHtmlText(textView: TextView, html: String) {
        textView.text = android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY)
    }

    fun showKeyboard(activity: Activity, view: View) {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
