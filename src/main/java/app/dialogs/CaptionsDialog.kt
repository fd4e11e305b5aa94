package app.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.entities.FiltersEntity
import com.spbmacademy.courses.R

/**
 * The video's captions (argument CAPTIONS; CAPTION is the one on). A pick goes to the listener,
 * enabled when the caption has a file (the first entry turns captions off).
 */
class CaptionsDialog : DialogFragment() {

    interface Listener {
        fun onCaptionSelected(caption: FiltersEntity, enabled: Boolean)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val captions = requireArguments().getSerializable("CAPTIONS") as ArrayList<FiltersEntity>
        val selected = requireArguments().getString("CAPTION")
        return AlertDialog.Builder(requireContext())
            .setTitle(ApplicationLevel.getInstance().getLocalizedString(R.string.captions, "captions"))
            .setSingleChoiceItems(captions.map { it.label }.toTypedArray(), captions.indexOfFirst { it.label == selected }) { dialog, which ->
                listener?.onCaptionSelected(captions[which], captions[which].languageKey.isNotEmpty())
                dialog.dismiss()
            }
            .create()
    }
}
