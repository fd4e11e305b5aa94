package app.common

import android.app.Activity

/** Shows the progress of a chip's reload (hidden again by CourseNavigator.reset). */
object OverallConsumerStats {
    fun showLoading(activity: Activity) = CourseNavigator.showProgress(activity)
}
