package app.common

import android.app.Activity
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.galridex.applicationlevel.ApplicationLevel
import com.spbmacademy.courses.R

/** Prices as text, and the short messages (toasts, alerts) that go with buying and signing up. */
object PriceFormatter {

    /** 100.0 shows "100", 83.333 "83.33"; no price shows "0". */
    @JvmStatic
    fun formatPrice(price: Double?): String =
        java.math.BigDecimal(price ?: 0.0).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    /** A price already written out with its currency ("₹499"); no price shows nothing. */
    @JvmStatic
    fun format(price: String?): String = price ?: ""

    @JvmStatic
    fun dpToPx(dp: Int): Int = AppFlags.dpToPx(dp.toFloat())

    @JvmStatic
    fun showToast(message: String?) {
        if (message.isNullOrEmpty()) return
        Toast.makeText(ApplicationLevel.getInstance(), message, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showErrorToast(message: String?) = showToast(message)

    @JvmStatic
    fun showMessage(message: String?) = showToast(message)

    @JvmStatic
    fun showSignUpSuccess(activity: Activity) {
        showToast(ApplicationLevel.getInstance().getLocalizedString(R.string.sign_up_success, "sign_up_success"))
    }

    @JvmStatic
    fun showErrorDialog(activity: Activity, message: String?) {
        if (activity.isFinishing) return
        val app = ApplicationLevel.getInstance()
        AlertDialog.Builder(activity)
            .setMessage(if (message.isNullOrEmpty()) app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong") else message)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
