package io.evbenor.core

import android.content.Context
import android.widget.FrameLayout

/** Shows one participant's video. */
open class VideoView(context: Context) : FrameLayout(context) {
    open fun destroy() {}
}
