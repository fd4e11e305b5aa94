package us.zoom.proguard

import us.zoom.feature.videoeffects.ZmAvatarEngine

/** Hands the avatar engine's download callbacks to a listener. */
class AvatarCallbackDataSource(private val engine: ZmAvatarEngine) {
    fun registerListener(listener: AvatarDownloadListener) = engine.addDownloadListener(listener)

    fun unregisterListener(listener: AvatarDownloadListener) = engine.removeDownloadListener(listener)
}

/** Hands the avatar engine's avatar events to a listener. */
class AvatarEmitter(private val engine: ZmAvatarEngine) {
    fun registerListener(listener: AvatarElementListener) = engine.addElementListener(listener)

    fun unregisterListener(listener: AvatarElementListener) = engine.removeElementListener(listener)
}

/** The avatar list and the applied avatar. */
class AvatarUseCase(private val engine: ZmAvatarEngine) {

    var items: List<AvatarItem> = engine.avatars()
        private set

    /** An avatar waiting for its elements to download before it goes on. */
    private var pending: AvatarItem? = null

    val appliedItem: AvatarItem?
        get() = engine.applied

    fun reloadAvatarItems() {
        items = engine.avatars()
    }

    /** Puts the avatar on, or, while its elements are not on the device, downloads them and puts it on then (false now). */
    fun applyAvatar(item: AvatarItem): Boolean {
        if (engine.hasElements(item.avatarType, item.index)) return engine.apply(item)
        pending = item
        engine.downloadElements(item.avatarType, item.index)
        return false
    }

    /** Takes the avatar off the video, if it is the one on. */
    fun removeAvatar(item: AvatarItem): Boolean = engine.remove(item)

    /** Custom avatars are edited, and so deleted, with the engine's default component. */
    fun canDeleteAvatar(): Boolean = engine.isDefaultComponentReady

    fun onAvatarElementsDownloaded(type: Int, category: Int) {
        val item = pending ?: return
        if (item.avatarType == type && item.index == category) {
            pending = null
            engine.apply(item)
        }
    }
}

class CusAvatarUseCase(private val engine: ZmAvatarEngine) {
    /** Only the user's own avatars can be deleted. */
    fun deleteAvatar(item: AvatarItem): Boolean = item.isCustomAvatar && engine.delete(item)
}
