package support

import android.app.Activity
import controllers.ControllerContainer
import media2.AndroidPlatform
import media2.AndroidPlatformPermissions
import media2.MediaUtils
import media2.PlatformUtils
import media2.PlatformUtilsProvider
import media2.UiUtils
import media2.VideoUtils

/** The platform of a meeting on this host: the app's own platform and permission utilities, and no media layer. */
class MeetingPlatform(private val activity: Activity) : PlatformUtilsProvider {
    private lateinit var container: ControllerContainer
    private val platform = AndroidPlatform(activity, this)
    private val permissions = AndroidPlatformPermissions(activity)

    override fun getVideoUtils(): VideoUtils? = null
    override fun getUiUtils(): UiUtils = object : UiUtils {}
    override fun getControllerContainer() = container
    override fun getPlatformUtils(): PlatformUtils = platform
    override fun initialize(controllerContainer: ControllerContainer) {
        container = controllerContainer
    }
    override fun getPlatformPermissionsUtils() = permissions
    override fun getMediaUtils(): MediaUtils? = null
}
