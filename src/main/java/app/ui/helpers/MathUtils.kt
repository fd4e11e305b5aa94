/*
 * Provides a float multiply helper and a View extension that reads screen density from the view's
 * context.
 */
package app.ui.helpers

import android.view.View

fun Float.scale(other: Float): Float {
  return this * other
}

internal val View.density: Float
  get() = context.getResources().getDisplayMetrics().density
