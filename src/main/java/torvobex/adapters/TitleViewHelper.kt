/*
 * Builds top and bottom margins for section titles and fills a title layout with its text and an
 * optional icon.
 */
package torvobex.adapters

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.bindings.TitleLayoutBinding
import app.common.AppFlags

object TitleViewHelper {

     /**
      * Null margins fall back to 24 dp on top and 0 dp at the bottom, and left and right stay 0.
      * For example, (null, 8) gives a 24 dp top and an 8 dp bottom, converted to pixels.
      */
     fun createMarginParams(context: Context, marginTop: Int?, marginBottom: Int?): LinearLayout.LayoutParams {
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        val topPadding = AppFlags.dpToPx(
            context,
            marginTop?.toFloat() ?: 24.0F
        )

        val bottomPadding = AppFlags.dpToPx(
            context,
            marginBottom?.toFloat() ?: 0.0F
        )

        params.setMargins(
            0,
            topPadding.toInt(), 0, bottomPadding
                .toInt()
        )

        return params
    }

    fun bindTitle(
        context: Context,
        title: String?,
        icon: Int?,
        titleLayout: TitleLayoutBinding
    ) {
        // A null title hides only the text view; the icon view is left as it was.
        if (title == null) {
            titleLayout.tvTitle.visibility = View.GONE
        } else {
            titleLayout.tvTitle.text = title
            // icon is a drawable resource id; null hides the icon while the title stays visible.
            if (icon == null) {
                titleLayout.ivIcon.visibility = View.GONE
            } else {
                titleLayout.ivIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        icon
                    )
                )
                titleLayout.ivIcon.visibility = View.VISIBLE
            }
            titleLayout.tvTitle.visibility = View.VISIBLE
        }
    }
}
