/*
 * Identifies a camera by its id together with the direction it faces.
 */
package participants

data class DyteVideoDevice(val id: String, val type: CameraFacing) {
    companion object
}
