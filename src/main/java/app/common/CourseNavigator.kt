package app.common

import android.app.Activity
import android.app.ProgressDialog

/** The progress shown while a screen waits on the server (a store list, the blocked users...); reset() or hideProgress() hides it. */
object CourseNavigator {
    private var progress: ProgressDialog? = null

    @Suppress("DEPRECATION")
    fun showProgress(activity: Activity) {
        reset()
        if (!activity.isFinishing) progress = ProgressDialog.show(activity, null, null, true)
    }

    fun hideProgress() = reset()

    fun reset() {
        progress?.let { if (it.isShowing) it.dismiss() }
        progress = null
    }
}
