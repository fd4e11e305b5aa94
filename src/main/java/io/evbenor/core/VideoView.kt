package io.evbenor.core

import android.content.Context
import android.widget.FrameLayout
import controllers.ControllerContainer
import participants.Participant

/** Shows one participant's video (camera or screen share); no video is drawn on this host. */
open class VideoView(context: Context) : FrameLayout(context) {
    var participant: Participant? = null
        private set
    var isScreenShare = false
        private set
    var destroyed = false
        private set

    open fun setup(controllerContainer: ControllerContainer, participant: Participant, isScreenShare: Boolean) {
        this.participant = participant
        this.isScreenShare = isScreenShare
        contentDescription = participant.name + if (isScreenShare) " screen" else " video"
    }

    /** Shows the video again once the view has moved to another parent (the caller's name for it). */
    fun h() = invalidate()

    open fun destroy() {
        destroyed = true
        removeAllViews()
    }
}
