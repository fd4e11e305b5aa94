package meeting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import dyte.resources.SdkHolder

/** The stage of the meeting being held. */
open class MeetingFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply { text = SdkHolder.getMeetingClient().getMeetingModule().getTitle() }
}
