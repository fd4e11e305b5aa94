package us.zoom.zclips.ui

import android.app.PictureInPictureParams
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import us.zoom.zclips.data.ZClipsServiceImpl

/** Base of the clip recorder's screen: binds the clips module, asks for permissions and shrinks to picture-in-picture. */
open class ZClipsPIPActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ZClipsServiceImpl.getInstance().init(this)
    }

    /** A tap outside the screen's window no longer finishes it. */
    fun disableFinishActivityByGesture(disable: Boolean) {
        setFinishOnTouchOutside(!disable)
    }

    fun zm_requestPermissions(permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    fun enterPipMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16)).build())
        }
    }
}
