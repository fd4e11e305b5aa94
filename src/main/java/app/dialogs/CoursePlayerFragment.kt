/*
 * Shows a course player's side panel: the item title, a watch-limit bar or a help message, and,
 * when the player is opened from a course, discussion and description tabs. onCreateView inflates
 * the binding and takes the activity-scoped ExoPlayerViewModel and the host ExoPlayerActivity.
 * readIntentExtras then fills the item fields from the activity intent and decides whether the
 * ViewPager is built. onViewCreated starts observing watchedDuration, and each value goes through
 * onProgressChanged to either the remaining-watch bar or the help text. TabsAdapter reads
 * isDiscussionAllowed, itemId, courseId and isSample when it builds pages, so these must be set
 * before setupViewPager runs.
 */
package app.dialogs

import android.content.res.Configuration
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import app.bindings.ExoPlayerBinding
import app.common.UserSession
import app.fragments.BaseFragment
import app.viewmodel.ExoPlayerViewModel
import com.galridex.reader.activity.ExoPlayerActivity
import com.spbmacademy.courses.R

class CoursePlayerFragment : BaseFragment() {
    /**
     * Obtained with requireActivity() as owner, so it is shared with the host activity and any
     * fragment using the same activity scope.
     */
    private lateinit var exoPlayerViewModel: ExoPlayerViewModel
    lateinit var binding: ExoPlayerBinding
    lateinit var exoPlayerActivity: ExoPlayerActivity
    /**
     * Public read, private write; only readIntentExtras fills it, and it is passed on to both tab
     * fragments.
     */
    var itemId = ""
        private set
    var courseId = ""
        private set
    var isSample = false
        private set
    /**
     * Defaults to true and changes only when the intent carries ALLOW_DISCUSSION; it sets the tab
     * count and the position mapping in TabsAdapter.
     */
    var isDiscussionAllowed = true
        private set

    /**
     * True when the intent has COURSE_ID; decides whether tabs are built and whether
     * updateLayoutForOrientation shows them in portrait.
     */
    private var hasCourseId = false
    private var itemTitle: String? = ""
    /**
     * Never assigned in this class, so it stays false and is passed that way to
     * CourseDescriptionFragment.
     */
    var isItemDownloaded: Boolean = false
        private set

    companion object {
        @JvmStatic
        fun newInstance(): CoursePlayerFragment {
            val args = Bundle()
            val fragment = CoursePlayerFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Order matters: binding and exoPlayerActivity must be set before readIntentExtras, which
        // reads the activity intent and writes into binding views.
        binding = ExoPlayerBinding.inflate(inflater,container, false)
        exoPlayerViewModel = ViewModelProvider(requireActivity()).get(ExoPlayerViewModel::class.java)
        exoPlayerActivity = activity as ExoPlayerActivity
        readIntentExtras()
        return binding.rootLayout
    }


    private fun observeProgress() {
        // Bound to viewLifecycleOwner, so updates stop once the view is destroyed and no stale
        // binding is touched.
        exoPlayerViewModel.watchedDuration.observe(viewLifecycleOwner) {
            onProgressChanged(it)
        }
    }

    /**
     * A watch limit of 0.0 means no limit and hides both the bar and the help text. Otherwise,
     * progress below the limit shows the bar, and progress at or above it shows help; for example,
     * limit 60.0 with progress 60.0 shows the help message.
     */
    private fun onProgressChanged(currentProgress: Double) {
        if (exoPlayerViewModel.watchLimit.value == 0.0) {
            binding.helpText.visibility = View.GONE
            binding.watchLimitLayout.visibility = View.GONE
        } else {
            if (currentProgress < exoPlayerViewModel.watchLimit.value!!)
                showWatchLeft(currentProgress)
            else
                showHelpMessage()
        }
    }

    private fun readIntentExtras() {
        val intent = exoPlayerActivity.intent
        if (intent.hasExtra("COURSE_ID")) {
            hasCourseId = true
            isSample = intent.getBooleanExtra("IS_SAMPLE", false)
            itemId = intent.getStringExtra("ITEM_ID") ?: ""
            courseId = intent.getStringExtra("COURSE_ID") ?: ""
            itemTitle = intent.getStringExtra("ITEM_TITLE")
            // Overrides the default only when the extra is present, so a course intent without it
            // keeps discussion on.
            if (intent.hasExtra("ALLOW_DISCUSSION"))
                isDiscussionAllowed = intent.getBooleanExtra("ALLOW_DISCUSSION", true)
        } else {
            // Without a course, the sample, course and discussion fields keep their defaults.
            hasCourseId = false
            itemId = intent.getStringExtra("ITEM_ID") ?: ""
            itemTitle = intent.getStringExtra("ITEM_TITLE")
        }
        binding.itemTitleText.text = itemTitle
        // Tabs are built only for course items, and they are skipped when discussion is off and
        // UserSession reports an empty mobile number. In the skipped case the containers only get
        // a white background.
        if (!hasCourseId || (!isDiscussionAllowed && UserSession.getInstance().isMobileEmpty)) {
            binding.tabsContainer.setBackgroundColor(resources.getColor(R.color.white_bg))
            binding.viewPager.setBackgroundColor(resources.getColor(R.color.white_bg))

        } else {
            setupViewPager()
        }

    }

    private fun showHelpMessage() {
        // The support address from sessionUtility is formatted into the need_help string, and the
        // characters from offset 25 to the end are colored blue.
        val spanText = SpannableString(app.getLocalizedFormat(R.string.need_help, "need_help", sessionUtility.getStringValue("supportEmailBCC")))
        spanText.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.stroke_blue_color)), 25, spanText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        binding.helpText.text = SpannableString.valueOf(spanText)
        binding.helpText.visibility = View.VISIBLE
        binding.watchLimitLayout.visibility = View.GONE
    }

    private fun showWatchLeft(currentProgress: Double) {
        // Once progress reaches watchWarningLimit the bar switches to red colors; below that it
        // keeps whatever colors it already has.
        if (currentProgress >= exoPlayerViewModel.watchWarningLimit.value!!) {
            binding.watchProgressIndicator.setIndicatorColor(ContextCompat.getColor(requireContext(), R.color.indicator_dark_red))
            binding.watchProgressIndicator.trackColor = ContextCompat.getColor(requireContext(), R.color.indicator_light_red)

        }
        // Both values are truncated to Int before integer division; for example, progress 30.7
        // with limit 60.0 gives 30 * 100 / 60 = 50 percent.
        binding.watchProgressIndicator.progress = currentProgress.toInt() * 100 / exoPlayerViewModel.watchLimit.value!!.toInt()
        // The truncated watched amount and the truncated limit are the two format arguments.
        binding.watchTimeLeftText.text = app.getLocalizedFormat(R.string.watch_minute_left, "course_completed_progress",
                (currentProgress.toInt()).toString(), exoPlayerViewModel.watchLimit.value!!.toInt().toString())

        binding.watchLimitText.text = app.getLocalizedString(R.string.watch_limit_msg, "watch_limit_msg")
        binding.watchLimitLayout.visibility = View.VISIBLE
        binding.helpText.visibility = View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeProgress()
    }

    /**
     * Only toggles visibility and never builds the ViewPager. In landscape everything below the
     * player is hidden, and in portrait the tab views come back based on hasCourseId alone.
     */
    fun updateLayoutForOrientation() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Title is shown in portrait; tabs only when opened from a course.

            if (hasCourseId) {
                binding.tabLayout.visibility = View.VISIBLE
                binding.viewPager.visibility = View.VISIBLE
            } else {
                binding.viewPager.visibility = View.GONE
                binding.tabLayout.visibility = View.GONE
            }
            binding.itemTitleText.visibility = View.VISIBLE

        } else {
            binding.viewPager.visibility = View.GONE
            binding.tabLayout.visibility = View.GONE
            binding.itemTitleText.visibility = View.GONE

        }
    }

    fun setupViewPager() {
        // childFragmentManager ties the tab fragments to this fragment's lifecycle, and
        // setupWithViewPager takes the tab labels from getPageTitle.
        val adapter = TabsAdapter(childFragmentManager)
        binding.viewPager.adapter = adapter
        binding.tabLayout.setupWithViewPager(binding.viewPager)
    }

    inner class TabsAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
        /**
         * Index 0 is discussion and index 1 is description; getItem and getPageTitle both rely on
         * this order.
         */
        private val titles: Array<String> = arrayOf(app.getLocalizedString(R.string.coursediscussion, "coursediscussion")
                , app.getLocalizedString(R.string.coursedescription, "coursedescription"))

        override fun getCount(): Int {
            // Two tabs with discussion, one without.
            return if (isDiscussionAllowed) titles.size else titles.size - 1
        }

        override fun getItem(position: Int): Fragment {
            // Without discussion only the description tab is shown.
            val index = if (isDiscussionAllowed) position else 1
            // Each call builds a new fragment whose arguments Bundle is filled from the current
            // field values.
            val fragment = when (index) {
                0 -> {
                    val communityFragment = CommunityFragment()
                    communityFragment.arguments = Bundle().apply {
                        // The community tab gets a fixed feed setup; only IS_SAMPLE, ITEM_ID and
                        // COURSE_ID vary with this player.
                        putString("FEED_TYPE", "All")
                        putBoolean("FROM_COURSE_TAB", true)
                        putBoolean("IS_SAMPLE", isSample)
                        putString("CIRCLE_ID", "")
                        putString("ITEM_ID", itemId)
                        putString("COURSE_ID", courseId)
                        putString("DISCUSSION_TYPE", "")
                        putBoolean("IS_DOWNLOADED", false)
                        putBoolean("IS_VIDEO", true)
                    }
                    communityFragment
                }
                1 -> CourseDescriptionFragment().apply {
                    arguments = Bundle().apply {
                        putString("ITEM_ID", itemId)
                        putString("COURSE_ID", courseId)
                        putBoolean("IS_SAMPLE", isSample)
                        putBoolean("IS_ITEM_DOWNLOADED", isItemDownloaded)
                    }
                }
                else -> null
            }
            return fragment!!
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Mirrors getItem's mapping, so the single tab shown without discussion carries the
            // description title.
            return if (isDiscussionAllowed) titles[position] else titles[1]
        }
    }
}
