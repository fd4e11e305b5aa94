/*
 * Shows and hides views, applies rounded solid backgrounds and checks attributes, delegating to
 * TypedValueUtils. Plain functions wrap the View extensions for callers without extension syntax.
 */
package app.ui.helpers

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.GradientDrawable
import android.view.View
import ui.theme.BorderRadius

object ViewHelpers {
  fun getOrientation(context: Context): Int {
    return context.getResources().configuration.orientation
  }

  fun hide(view: View) = view.hideView()

  fun show(view: View) = view.showView()

  /**
   * The member extension View.showView and this wrapper compile to the same JVM signature,
   * showView(View); the renamed JVM name avoids that clash.
   */
  @JvmName("showViewOf")
  fun showView(view: View) = view.showView()

  @JvmName("hideViewOf")
  fun hideView(view: View) = view.hideView()

  @JvmName("applyRoundedBackgroundOf")
  fun applyRoundedBackground(view: View, radiusToken: BorderRadius, backgroundColor: Int) =
    view.applyRoundedBackground(radiusToken, backgroundColor)

  fun View.hideView() {
    this.visibility = View.GONE
  }

  fun View.makeInvisible() {
    this.visibility = View.INVISIBLE
  }

  fun hasStringOrColorAttr(attributes: TypedArray, index: Int): Boolean {
    return TypedValueUtils.hasStringOrColorAt(attributes, index)
  }

  fun hasStringOrColorValue(attributes: TypedArray, index: Int): Boolean {
    return TypedValueUtils.hasStringOrColorAt(attributes, index)
  }

  fun hasValidIndexAttr(attributes: TypedArray, index: Int): Boolean {
    return TypedValueUtils.isIndexInRangeAt(attributes, index)
  }

  fun View.applyRoundedBackground(radiusToken: BorderRadius,
    backgroundColor: Int) {
    val drawable = GradientDrawable().apply {
      // The radius comes from the token at Size.ONE, scaled by the view's own density.
      cornerRadius = radiusToken.resolve(BorderRadius.Size.ONE,
        density)
      setColor(backgroundColor)
    }
    // This replaces any existing background drawable on the view.
    background = drawable
  }

  fun View.showView() {
    this.visibility = View.VISIBLE
  }
}
