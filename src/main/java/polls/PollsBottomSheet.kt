package polls

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.spbmacademy.courses.R

/** The meeting's polls; the meeting client holds no polls module, so none are listed. */
class PollsBottomSheet : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply { setPadding(32, 32, 32, 32); setText(R.string.dyte_polls_empty) }
}
