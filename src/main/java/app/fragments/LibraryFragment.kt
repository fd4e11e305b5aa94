package app.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.databinding.DataBindingUtil
import app.adapters.LibraryPagerAdapter
import app.bindings.LibraryBinding
import app.common.BundleKeys
import app.dialogs.FilterFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.ArchiveCoursesActivity
import com.galridex.reader.activity.LibrarySearchActivity
import com.galridex.reader.fragments.BookmarksActivity
import com.spbmacademy.courses.R

class LibraryFragment : BaseFragment() {

    lateinit var searchButton: AppCompatImageButton
    lateinit var redeemButton: AppCompatImageButton
    lateinit var binding: LibraryBinding

    companion object Factory {
        fun newInstance(): LibraryFragment {
            return LibraryFragment()
        }
    }

    private fun showLibraryContent() {
        binding.titleText.text = ApplicationLevel.getInstance().getLocalizedString(R.string.library, "library")
        binding.titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_bottom_library, 0, 0, 0)

        binding.placeholderLayout.visibility = View.GONE
        binding.contentLayout.visibility = View.VISIBLE

        childFragmentManager.beginTransaction().replace(R.id.frame_container, FilterFragment()).commit()
    }

    private fun setupClickListeners() {

        binding.redeemButton.setOnClickListener { startActivity(Intent().setClassName(requireActivity(), "com.galridex.reader.activity.RedeemCouponActivity")) }

        binding.archiveButton.setOnClickListener { startActivity(Intent(requireActivity(), ArchiveCoursesActivity::class.java)) }

        binding.searchButton.setOnClickListener {
            // Sends the selected tab index. TabLayout reports -1 when no tab is selected, which is
            // the case when the non-sidebar layout is shown.
            startActivity(Intent(requireActivity(), LibrarySearchActivity::class.java)
                    .putExtra(BundleKeys.position, binding.tabLayout.selectedTabPosition))
        }

        binding.bookmarksButton.setOnClickListener { startActivity(Intent(requireActivity(), BookmarksActivity::class.java)) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate<LibraryBinding>(inflater, R.layout.fragment_library, container, false)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.titleText.text = mApp.getLocalizedString(R.string.library, "library")
        searchButton = binding.searchButton
        redeemButton = binding.redeemButton

        // The redeem button stays visible unless the setting is explicitly false, since the
        // default is true.
        if (!mSessionUtility.getBoolean("accessCodeSupport", true)) {
            binding.redeemButton.visibility = View.GONE
        }

        // Left sidebar layout shows courses and live sessions as tabs
        if (mSessionUtility.getUiConfigFlag("UIConfig", "leftSidebar", false)) {
            binding.tabsLayout.visibility = View.VISIBLE
            binding.headerLayout.visibility = View.GONE

            // Tab titles are passed to the adapter in this order: courses first, then live
            // sessions.
            val list = ArrayList<String>().apply {
                add(mApp.getLocalizedString(R.string.courses, "courses"))
                add(mApp.getLocalizedString(R.string.live_sessions, "live_sessions"))
            }

            // The child fragment manager ties the pages' lifetime to this fragment rather than to
            // the activity.
            val adapter = LibraryPagerAdapter(childFragmentManager, list)
            binding.viewPager.adapter = adapter
            // The tabs are created from the adapter's pages, so this must follow setting the
            // adapter.
            binding.tabLayout.setupWithViewPager(binding.viewPager)

        } else {
            binding.tabsLayout.visibility = View.GONE
            binding.headerLayout.visibility = View.VISIBLE

            // Only the non-sidebar path hides the placeholder and loads FilterFragment into the
            // container.
            showLibraryContent()
        }

        // Listeners are attached in both layouts, so the search button is active even when the
        // tabs are hidden.
        setupClickListeners()
    }
}
