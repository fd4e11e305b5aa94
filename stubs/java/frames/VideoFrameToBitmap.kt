// Stand-in for the native frame-to-bitmap conversion: a frame of this host has no pixels, so its
// bitmap is a blank one of the frame's size.
package frames

import android.graphics.Bitmap
import io.webrtc.VideoFrame

class VideoFrameToBitmap(private val frame: VideoFrame, private val rotation: Int, private val timestampNs: Long) {
    fun toBitmap(): Bitmap? = Bitmap.createBitmap(frame.buffer.width, frame.buffer.height, Bitmap.Config.ARGB_8888)
}
