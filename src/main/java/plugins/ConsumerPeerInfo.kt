package plugins

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.spbmacademy.courses.R
import dyte.resources.SdkHolder

/** The plugins open in the meeting. */
class ConsumerPeerInfo : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
            addView(TextView(context).apply { setText(R.string.dyte_plugins) })
            SdkHolder.getMeetingClient().participants.plugins.forEach { addView(TextView(context).apply { text = it.name }) }
        }
}
