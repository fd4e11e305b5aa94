package app.common

import android.app.Activity
import android.app.ProgressDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/** The progress shown while a screen waits on the server (a store list, the blocked users...); reset() or hideProgress() hides it. */
object CourseNavigator {
    private var progress: ProgressDialog? = null

    @Suppress("DEPRECATION")
    fun showProgress(activity: Activity) {
        reset()
        if (!activity.isFinishing) progress = ProgressDialog.show(activity, null, null, true)
    }

    fun hideProgress() = reset()

    /** Opens a bottom sheet to this share of the screen's height. */
    fun showSheet(sheet: BottomSheetDialog, ratio: Float) {
        sheet.behavior.peekHeight = (sheet.context.resources.displayMetrics.heightPixels * ratio).toInt()
        sheet.behavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    fun reset() {
        progress?.let { if (it.isShowing) it.dismiss() }
        progress = null
    }
}
