package us.zoom.module.api.videobox

import android.app.Activity

/** The video-box module's service, found through ServiceFinder; the recorder asks it for an action before it records. */
interface IZmVideoBoxService {
    fun doAction(action: Int, activity: Activity)
}
