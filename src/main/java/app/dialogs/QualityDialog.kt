package app.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.entities.FiltersEntity
import com.spbmacademy.courses.R

/** The video's qualities (argument QUALITY_URLS; QUALITY is the one playing); a pick goes to the listener. */
class QualityDialog : DialogFragment() {

    interface Listener {
        fun onQualitySelected(item: FiltersEntity)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val qualities = requireArguments().getSerializable("QUALITY_URLS") as ArrayList<FiltersEntity>
        val selected = requireArguments().getString("QUALITY")
        return AlertDialog.Builder(requireContext())
            .setTitle(ApplicationLevel.getInstance().getLocalizedString(R.string.quality, "quality"))
            .setSingleChoiceItems(qualities.map { it.label }.toTypedArray(), qualities.indexOfFirst { it.label == selected }) { dialog, which ->
                listener?.onQualitySelected(qualities[which])
                dialog.dismiss()
            }
            .create()
    }
}
