package us.zoom.libtools.utils

import android.content.Context
import android.os.Build
import android.view.WindowManager

object ZmDeviceUtils {
    /** The display's rotation, one of Surface.ROTATION_0..ROTATION_270. */
    fun getDisplayRotation(context: Context): Int =
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
}

object ZmOsUtils {
    fun isAtLeastM(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
}
