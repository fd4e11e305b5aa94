/*
 * Holds a loading row whose container can be resized when it is shown in a horizontal list.
 */
package torvobex.adapters

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.bindings.LoadingBinding
import app.common.AppFlags
import com.galridex.reader.home.activities.BaseActivity

class LoadingViewHolder(
    private val activity: BaseActivity,
    private val binding: LoadingBinding
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Acts only when isFullWidth is false; full-width rows keep their inflated layout. Otherwise
     * the height is taken as dp, the width wraps content and 16 dp margins go on both sides, so a
     * call with 300 gives a 300 dp tall loader.
     */
    fun setItemHeight(isFullWidth: Boolean = true, height: Int = 0) {
        if (!isFullWidth) {
            val mHeight: Float = AppFlags.dpToPxSystem(height.toFloat())
            val params =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    mHeight.toInt()
                )
            params.setMargins(
                AppFlags.dpToPx(activity, 16.0F).toInt(),
                0,
                AppFlags.dpToPx(activity, 16.0F)
                    .toInt(),
                0
            )
            binding.loadingContainer.layoutParams = params
        }
    }

}
