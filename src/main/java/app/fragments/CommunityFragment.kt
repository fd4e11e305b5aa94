/*
 * Shows the community screen by inflating a data-bound layout, setting a localized title and
 * placing a feed fragment into its frame container as a child fragment. The feed fragment comes
 * from app.dialogs and is imported under another name, because its own name clashes with this
 * class.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import app.bindings.CommunityBinding
import app.dialogs.CommunityFragment as CommunityFeedFragment
import com.spbmacademy.courses.R

class CommunityFragment : BaseFragment() {

    lateinit var binding: CommunityBinding

    companion object Factory {
        fun newInstance(): CommunityFragment {
            return CommunityFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate<CommunityBinding>(inflater, R.layout.fragment_community, container, false)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.titleText.text = mApp.getLocalizedString(R.string.community, "community")
        // replace rather than add, so a recreated view swaps in one fresh feed fragment instead of
        // stacking another over the old one.
        childFragmentManager.beginTransaction().replace(R.id.frame_container, CommunityFeedFragment()).commit()
    }
}
