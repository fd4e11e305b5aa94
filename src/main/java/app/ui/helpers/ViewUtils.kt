/*
 * Derives avatar initials, converts dp to pixels and shows a centered, rounded, themed snackbar.
 */
package app.ui.helpers

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import java.util.Locale
import resources.R
import ui.theme.BorderRadius

internal object ViewUtils {
  /**
   * Blank input gives "NN" and one character gives that letter uppercased. Otherwise the first
   * letters of the first and last space-separated words are used, for example "red fox" gives
   * "RF". A single word gives its first two letters, so "sam" gives "SA".
   */
  fun getInitials(name: String): String {
    val nameCleaned = name.trim().toString()
    if (nameCleaned.isBlank()) return "NN"
    if (nameCleaned.length < 2) {
      return nameCleaned.first().toString().uppercase(Locale.getDefault())
    }
    val names = nameCleaned.split(" ")
    val initials = if (names.size >= 2) {
      names.first().first().toString() + names.last().first().toString()
    } else {
      names.first().substring(0, 2)
    }
    return initials.uppercase(Locale.getDefault())
  }

  fun dpToPx(dp: Int): Int {
    // This uses the system display metrics rather than a context, and truncates toward zero.
    return (dp * Resources.getSystem().displayMetrics.density).toInt()
  }

  fun showSnackbar(context: Context, view: View, message: String) {
    val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT)
    val layoutParams = snackbar.view.layoutParams
    if (layoutParams is FrameLayout.LayoutParams) {
      // These margins are raw pixels, not dp, and apply only when the snackbar sits in a
      // FrameLayout.
      layoutParams.setMargins(50, 0, 50, 0)
      layoutParams.gravity = Gravity.CENTER

      snackbar.view.layoutParams = layoutParams
    }
    // The with block brings ViewHelpers' member extension applyRoundedBackground into scope.
    with(ViewHelpers) {
      snackbar.view.applyRoundedBackground(
        BorderRadius.RoundedRadius,
        ContextCompat.getColor(
          context,
          R.color.colorPrimary50,
        ),
      )
    }
    // This looks up Material's own snackbar text view to recolor the message white.
    val textView = snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
    textView.setTextColor(Color.WHITE)
    snackbar.show()
  }
}
