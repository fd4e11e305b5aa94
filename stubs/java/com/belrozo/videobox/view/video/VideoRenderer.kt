// Stand-in for the video box's native video renderer: only the kinds of render target the clip recorder names.
package com.belrozo.videobox.view.video

class VideoRenderer {
    enum class Type { ZClipsRecordingVideo }
}
