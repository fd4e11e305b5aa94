// Stand-in for the clip recorder's capture device (camera, microphone, screen and the encoder behind them):
// this machine has none, so a clip is a text file that logs, with the times the recorder gave, what it was
// asked to capture. It fails as the device does when there is no room for the clip.
package us.zoom.zclips.data

import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.io.Writer

class ZClipsRecorder(private val dir: File) {

    private var file: File? = null
    private var out: Writer? = null
    private var startedAt = 0L

    fun start(source: String, video: Boolean, audio: Boolean, frontCamera: Boolean) {
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("no room for the clip in $dir")
        startedAt = SystemClock.elapsedRealtime()
        file = File(dir, "clip-${System.currentTimeMillis()}.txt")
        out = file!!.bufferedWriter()
        log("start $source video=$video audio=$audio camera=${if (frontCamera) "front" else "back"}")
    }

    fun pause() = log("pause")

    fun resume() = log("resume")

    fun setVideo(on: Boolean) = log("video=$on")

    fun setAudio(on: Boolean) = log("audio=$on")

    fun setFrontCamera(front: Boolean) = log("camera=${if (front) "front" else "back"}")

    /** Ends the clip, whose recorded length is given, and hands over its file. */
    fun stop(durationMs: Long): File {
        log("stop length=${durationMs}ms")
        out?.close()
        out = null
        return file!!
    }

    fun discard() {
        out?.close()
        out = null
        file?.delete()
        file = null
    }

    private fun log(line: String) {
        out?.apply { write("${SystemClock.elapsedRealtime() - startedAt} $line\n"); flush() }
    }
}
