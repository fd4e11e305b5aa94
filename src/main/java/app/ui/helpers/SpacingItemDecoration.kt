/*
 * Adds vertical spacing around RecyclerView items.
 */
package app.ui.helpers

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
  override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
    val position = parent.getChildAdapterPosition(view)

    // Only the first item gets top spacing, and every item gets bottom spacing, so neighbours are
    // separated by one gap, not two.
    if (position == 0) {
      outRect.top = spacing
    }
    outRect.bottom = spacing
  }
}
