package app.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.google.android.exoplayer2.util.Util
import com.spbmacademy.courses.R

/** What is playing in the player (its parent ExoPlayerFragment): title, length, format, and whether it has captions and qualities. */
class VideoInfoDialog : DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(hasCaptions: Boolean, hasQualities: Boolean): VideoInfoDialog = VideoInfoDialog().apply {
            arguments = Bundle().apply {
                putBoolean("HAS_CAPTIONS", hasCaptions)
                putBoolean("HAS_QUALITIES", hasQualities)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val app = ApplicationLevel.getInstance()
        val player = parentFragment as ExoPlayerFragment
        val format = player.getPlayer()?.videoFormat ?: player.getPlayer()?.audioFormat
        fun yesNo(key: String) = if (requireArguments().getBoolean(key)) app.getLocalizedString(R.string.available, "available")
            else app.getLocalizedString(R.string.not_available, "not_available")
        val details = app.getLocalizedFormat(R.string.video_info_details, "video_info_details", player.getItemTitle(),
            Util.getStringForTime(StringBuilder(), java.util.Formatter(), player.getPlayer()?.duration?.coerceAtLeast(0) ?: 0),
            format?.let { listOfNotNull(it.sampleMimeType, if (it.width > 0) "${it.width}x${it.height}" else null).joinToString(" ") } ?: "",
            yesNo("HAS_CAPTIONS"), yesNo("HAS_QUALITIES"))
        return AlertDialog.Builder(requireContext())
            .setTitle(app.getLocalizedString(R.string.video_info, "video_info"))
            .setMessage(details)
            .setPositiveButton(app.getLocalizedString(R.string.ok, "ok"), null)
            .create()
    }
}
