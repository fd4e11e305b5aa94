package app.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.spbmacademy.courses.R

/** The playback speeds, the current one checked; a pick goes to the listener. */
class PlaybackSpeedDialog : DialogFragment() {

    interface Listener {
        fun onPlaybackSpeedChanged(speed: Float)
    }

    private val speeds = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
    private var listener: Listener? = null
    private var speed = 1f

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setSpeed(speed: Float) {
        this.speed = speed
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(ApplicationLevel.getInstance().getLocalizedString(R.string.playback_speed, "playback_speed"))
            .setSingleChoiceItems(speeds.map { "${it}x" }.toTypedArray(), speeds.toList().indexOf(speed)) { dialog, which ->
                listener?.onPlaybackSpeedChanged(speeds[which])
                dialog.dismiss()
            }
            .create()
    }
}
