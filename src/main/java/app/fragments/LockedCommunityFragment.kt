/*
 * Shows the screen for users outside any community, with a localized title, subtitle and join
 * button. Tapping the button opens a JoinDialog created with the community_dashboard source on the
 * activity's fragment manager and logs an analytics event of the same name.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import app.bindings.CommunityLockedBinding
import app.common.Analytics2
import com.spbmacademy.courses.R

class LockedCommunityFragment : BaseFragment() {

    lateinit var binding: CommunityLockedBinding

    companion object Factory

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate<CommunityLockedBinding>(inflater, R.layout.fragment_community_locked, container, false)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.titleText.text = mApp.getLocalizedString(R.string.want_to_participate_in_this_conversation,
                "want_to_participate_in_this_conversation")
        binding.subtitleText.text = mApp.getLocalizedString(R.string.join_any_community_to_chat_or_ask_your_questions,
                "join_any_community_to_chat_or_ask_your_questions")
        binding.joinButton.text = mApp.getLocalizedString(R.string.become_a_member, "become_a_member")

        binding.joinButton.setOnClickListener {
            // The same string names both the dialog's source and the logged event, so changing one
            // without the other splits the two in analytics.
            val dialog = JoinDialog.Factory.create("community_dashboard")
            // Shown on the activity's manager, so the dialog is tied to the activity rather than
            // to this fragment.
            dialog.show(requireActivity().supportFragmentManager, dialog.tag)
            Analytics2.logEvent("community_dashboard")
        }
    }
}
