// Stand-in for the Camera2 camera list (native on a device): this host's device has a front and a
// back camera.
package camera

import android.app.Application
import participants.CameraFacing
import participants.DyteVideoDevice

class DyteCameraManager(private val application: Application) {
    fun getDevices(): List<DyteVideoDevice> = cameras

    companion object {
        val cameras = listOf(DyteVideoDevice("0", CameraFacing.FRONT), DyteVideoDevice("1", CameraFacing.BACK))
    }
}
