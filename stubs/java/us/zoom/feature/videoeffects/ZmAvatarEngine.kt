// Stand-in for the native 3D avatar engine and its element downloads: this machine has no 3D renderer and
// no avatar server, so the avatars are a list in memory (two presets and two of the user's own), the
// elements of the presets are on the device, those of the user's avatars come from the "server" set below
// (one of them is missing there, so its download fails), and the default component downloads once a
// listener is there to hear it. Callbacks arrive later on the main thread, as the engine's do.
package us.zoom.feature.videoeffects

import android.content.Context
import android.os.Handler
import android.os.Looper
import us.zoom.proguard.AvatarDownloadListener
import us.zoom.proguard.AvatarElementListener
import us.zoom.proguard.AvatarItem

class ZmAvatarEngine private constructor(private val app: Context) {

    private val avatars = mutableListOf(
        AvatarItem("Panda", gender = 0, avatarType = 1, index = 0, isCustomAvatar = false),
        AvatarItem("Robot", gender = 0, avatarType = 1, index = 1, isCustomAvatar = false),
        AvatarItem("Asha", gender = 1, avatarType = 2, index = 0, isCustomAvatar = true),
        AvatarItem("Ravi", gender = 0, avatarType = 2, index = 1, isCustomAvatar = true),
    )
    private val onDevice = mutableSetOf(1 to 0, 1 to 1)
    private val onServer = setOf(2 to 0)
    private val downloadListeners = mutableListOf<AvatarDownloadListener>()
    private val elementListeners = mutableListOf<AvatarElementListener>()
    private val main = Handler(Looper.getMainLooper())

    var applied: AvatarItem? = null
        private set
    var isDefaultComponentReady = false
        private set
    private var defaultRequested = false

    fun avatars(): List<AvatarItem> = avatars.toList()

    fun hasElements(type: Int, index: Int) = (type to index) in onDevice

    fun downloadElements(type: Int, index: Int) = main.post {
        val found = (type to index) in onServer
        if (found) onDevice += type to index
        downloadListeners.toList().forEach { it.onCustom3DAvatarAllElementsInAvatarDownloaded(found, type, index) }
    }

    fun apply(item: AvatarItem): Boolean {
        if (item !in avatars || !hasElements(item.avatarType, item.index)) return false
        applied = item
        elementListeners.toList().forEach { it.onAvatarItemChanged(item) }
        return true
    }

    fun remove(item: AvatarItem): Boolean {
        if (applied != item) return false
        applied = null
        elementListeners.toList().forEach { it.onAvatarItemChanged(item) }
        return true
    }

    fun delete(item: AvatarItem): Boolean {
        if (!avatars.remove(item)) return false
        if (applied == item) applied = null
        return true
    }

    fun addDownloadListener(listener: AvatarDownloadListener) {
        downloadListeners += listener
        if (defaultRequested) return
        defaultRequested = true
        main.post {
            isDefaultComponentReady = true
            downloadListeners.toList().forEach { it.onCustom3DAvatarAllElementsInDefaultComponentDownloaded(true) }
        }
    }

    fun removeDownloadListener(listener: AvatarDownloadListener) {
        downloadListeners -= listener
    }

    fun addElementListener(listener: AvatarElementListener) {
        elementListeners += listener
    }

    fun removeElementListener(listener: AvatarElementListener) {
        elementListeners -= listener
    }

    companion object {
        private var instance: ZmAvatarEngine? = null

        /** The engine of this app's process. */
        fun get(context: Context): ZmAvatarEngine {
            val app = context.applicationContext
            return instance?.takeIf { it.app === app } ?: ZmAvatarEngine(app).also { instance = it }
        }
    }
}
