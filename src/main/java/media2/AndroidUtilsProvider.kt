/*
 * Builds and holds the Android helper objects and hands them out through the provider interface.
 * Every field is lateinit, so initialize must run before any getter, or the access throws. The
 * helpers receive this provider and call back into it for the controller container and the
 * platform utils.
 */
package media2

import android.app.Activity
import controllers.ControllerContainer

class AndroidUtilsProvider(private val activity: Activity) : PlatformUtilsProvider {
    private lateinit var _controllerContainer: ControllerContainer
    private lateinit var platformUtils: AndroidPlatform
    private lateinit var audioUtils: AudioUtils
    private lateinit var mediaUtils: LocalMediaHandler
    private lateinit var videoUtils: AndroidVideoUtils
    private lateinit var platformPermissionsUtils: AndroidPlatformPermissions

    override fun getVideoUtils(): VideoUtils {
        return this.videoUtils
    }

    override fun getUiUtils(): UiUtils {
        // Unlike the other getters, this creates a new UiUtilsImpl on every call.
        return UiUtilsImpl(this)
    }

    override fun getControllerContainer(): ControllerContainer {
        return this._controllerContainer
    }

    override fun getPlatformUtils(): PlatformUtils {
        return this.platformUtils
    }

    override fun initialize(controllerContainer: ControllerContainer) {
        // The container is stored first so that helpers reading it through this provider can find
        // it.
        this._controllerContainer = controllerContainer
        this.audioUtils = AudioUtils()
        this.mediaUtils = LocalMediaHandler(this)
        this.videoUtils = AndroidVideoUtils(this)
        this.platformUtils = AndroidPlatform(activity, this)
        this.platformPermissionsUtils = AndroidPlatformPermissions(activity)
    }

    override fun getPlatformPermissionsUtils(): PermissionsUtils? {
        return this.platformPermissionsUtils
    }

    override fun getMediaUtils(): MediaUtils {
        return this.mediaUtils
    }
}
