package us.zoom.feature.videoeffects.ui.avatar

import us.zoom.proguard.AvatarItem

/** One entry of a custom avatar's action sheet; it acts on the avatar the sheet is for. */
sealed class AvatarAction(val onClick: (AvatarItem) -> Unit) {
    class Apply(onClick: (AvatarItem) -> Unit) : AvatarAction(onClick)

    class Delete(onClick: (AvatarItem) -> Unit) : AvatarAction(onClick)

    class Remove(onClick: (AvatarItem) -> Unit) : AvatarAction(onClick)
}
