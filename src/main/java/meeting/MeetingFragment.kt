package meeting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.spbmacademy.courses.R
import dyte.resources.SdkHolder
import ui.settings.SettingsDialogFragment

/** The stage of the meeting being held: its title, and the settings of one's camera and speaker. */
open class MeetingFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = SdkHolder.getMeetingClient().getMeetingModule().getTitle() })
            addView(Button(context).apply {
                setText(R.string.dyte_settings)
                setOnClickListener { SettingsDialogFragment().show(childFragmentManager, "settings") }
            })
        }
}
