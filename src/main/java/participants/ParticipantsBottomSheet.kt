package participants

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.spbmacademy.courses.R
import dyte.resources.SdkHolder

/** The meeting's participants, oneself first. */
class ParticipantsBottomSheet : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val client = SdkHolder.getMeetingClient()
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
            addView(TextView(context).apply { setText(R.string.dyte_participants) })
            (listOf(client.self) + client.getParticipantsModule().joined).distinctBy { it.id }.forEach { addView(TextView(context).apply { text = it.name }) }
        }
    }
}
