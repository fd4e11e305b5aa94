package app.common

import android.app.Activity
import android.app.ProgressDialog

/** The progress shown while a store list reloads for a new choice; reset() hides it. */
object CourseNavigator {
    private var progress: ProgressDialog? = null

    @Suppress("DEPRECATION")
    fun showProgress(activity: Activity) {
        reset()
        if (!activity.isFinishing) progress = ProgressDialog.show(activity, null, null, true)
    }

    fun reset() {
        progress?.let { if (it.isShowing) it.dismiss() }
        progress = null
    }
}
