package us.zoom.proguard

import android.app.Activity
import android.content.Intent
import us.zoom.feature.videoeffects.ui.ZmVideoEffectsActivity

/** Opens the video-effects screen over the given one; with reuse, one already open comes to the front instead. */
object ActivityNavigator {
    fun navigate(activity: Activity, reuse: Boolean) {
        val intent = Intent(activity, ZmVideoEffectsActivity::class.java)
        if (reuse) intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        activity.startActivity(intent)
    }
}
