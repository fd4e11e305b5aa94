package app.config

import app.common.AppFlags

/** Sizes on the screen. */
object DisplayUtils {

    /** Density-independent pixels in pixels of this screen. */
    fun dpToPx(dp: Float): Float = AppFlags.dpToPxSystem(dp)
}
