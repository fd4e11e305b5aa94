package browser

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Opens a link outside the app, in the device's browser. */
class ExternalLinkOpener {
    fun launchUrl(activity: Activity, uri: Uri) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
