package us.zoom.proguard

import us.zoom.feature.videoeffects.ui.avatar.Zm3DAvaterActionState

/** A 3D avatar: its elements are found by avatarType and index; a custom one is the user's own. */
data class AvatarItem(
    val name: String,
    val gender: Int,
    val avatarType: Int,
    val index: Int,
    val isCustomAvatar: Boolean,
)

/** One event of the avatar screen's view model: each sets its own fields and leaves the rest at their defaults. */
data class AvatarUiState(
    val needRefreshUI: Boolean = false,
    val showAvatarActions: Boolean = false,
    val needCreateAvatar: Boolean = false,
    val gender: Int = 0,
    val avatarType: Int = 0,
    val actionState: Zm3DAvaterActionState? = null,
)

/** The avatar engine's download callbacks. */
interface AvatarDownloadListener {
    fun onCustom3DAvatarAllElementsInAvatarDownloaded(result: Boolean, type: Int, category: Int)
    fun onCustom3DAvatarAllElementsInDefaultComponentDownloaded(result: Boolean)
    fun onFaceMakeupDataDownloaded(result: Boolean, type: Int, category: Int, subType: Int)
}

/** The avatar engine's events about the avatars themselves. */
interface AvatarElementListener {
    fun onAvatarItemChanged(item: AvatarItem)
    fun launchCreateAvatarUI(item: AvatarItem?)
    fun onAvatarItemUpdated(item: AvatarItem)
}
