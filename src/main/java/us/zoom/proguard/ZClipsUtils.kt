package us.zoom.proguard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.net.Uri
import android.provider.Settings
import java.util.ServiceLoader

object IntentUtils {
    fun isIntentAvailable(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()
}

object ActivityStartHelper {
    fun startActivityForResult(activity: Activity, intent: Intent, requestCode: Int) {
        activity.startActivityForResult(intent, requestCode)
    }
}

object ScreenUtils {
    fun isLandscape(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** The screen's size in pixels, or null when the context has no display metrics. */
    fun getScreenSize(context: Context): Point? {
        val metrics = context.resources.displayMetrics ?: return null
        if (metrics.widthPixels <= 0 || metrics.heightPixels <= 0) return null
        return Point(metrics.widthPixels, metrics.heightPixels)
    }
}

/** The system screen where the user grants this app's permissions. */
class PermissionIntentProvider private constructor(private val packageName: String) {

    fun getPermissionsIntent(): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

    companion object {
        private var instance: PermissionIntentProvider? = null

        /** Bound to the app by the clips module (ZClipsServiceImpl.init). */
        fun bind(context: Context) {
            instance = PermissionIntentProvider(context.packageName)
        }

        fun getInstance(): PermissionIntentProvider = instance!!
    }
}

/** Finds the implementation of a module's service interface among the services the app ships; null when it ships none. */
class ServiceFinder private constructor() {

    fun <T> getService(type: Class<T>): T? = ServiceLoader.load(type, type.classLoader).firstOrNull()

    companion object {
        private val instance = ServiceFinder()

        fun getInstance(): ServiceFinder = instance
    }
}
