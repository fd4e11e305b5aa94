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
import dyte.io.uikit.screens.meetingoptions.DyteMeetingOptionBottomSheet
import dyte.io.uikit.view.dytegrid.DyteGridViewV2
import dyte.resources.SdkHolder
import uikit.UiKitTheme
import ui.settings.SettingsDialogFragment

/** The stage of the meeting being held: its title, the settings of one's camera and speaker, the meeting's options and the participants' grid. */
open class MeetingFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = SdkHolder.getMeetingClient().getMeetingModule().getTitle() })
            addView(Button(context).apply {
                setText(R.string.dyte_settings)
                setOnClickListener { SettingsDialogFragment().show(childFragmentManager, "settings") }
            })
            addView(Button(context).apply {
                setText(R.string.dyte_options)
                setOnClickListener { DyteMeetingOptionBottomSheet().show(childFragmentManager, "options") }
            })
            addView(DyteGridViewV2(context).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
                applyDesignTokens(UiKitTheme.tokens())
                attachMeeting(SdkHolder.getMeetingClient())
            })
        }
}
