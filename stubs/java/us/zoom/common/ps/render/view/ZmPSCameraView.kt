// Stand-in for the camera preview view of the native render engine: this machine has no camera, so the
// view paints a plain preview (a solid, rounded panel with a label) while it runs, and stops when its
// lifecycle owner is destroyed.
package us.zoom.common.ps.render.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.belrozo.videobox.view.video.VideoRenderer

class ZmPSCameraView(context: Context) : View(context) {

    private val panel = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(38, 70, 110) }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }
    private var radius = 0f
    private var running = false

    var currentDisplayRotation: Int = 0
        private set

    fun init(context: Context, type: VideoRenderer.Type, transparent: Boolean, mirror: Boolean) {
        contentDescription = "Camera preview"
    }

    fun setRoundRadius(radius: Float) {
        this.radius = radius
        invalidate()
    }

    fun enableHD(enable: Boolean) {
    }

    fun bindLifecycleOwner(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                running = false
            }
        })
    }

    fun startRunning() {
        running = true
        invalidate()
    }

    fun setDisplayRotation(rotation: Int) {
        currentDisplayRotation = rotation
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (!running) return
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, panel)
        label.textSize = height / 10f
        canvas.drawText("Camera " + currentDisplayRotation * 90 + "°", width / 2f, height / 2f, label)
    }
}
