/*
 * Lists live sessions in pages of twelve inside a scroll view, fetching each page through
 * CategoryDataLoader and appending it to a LiveSessionAdapter. The fields page, isAscending,
 * isLoading and canLoadMore are shared by the scroll listener, the tab and refresh handlers, and
 * the loader callbacks. A handler resets these fields and asks for page 0. The scroll listener
 * asks for the next page only when no load is running and the last answer reported more. Both
 * callbacks first check that page and order still match their request. onCreate inflates the
 * binding before sizing the skeleton, setting up the list (which issues the first load) and wiring
 * the listeners.
 */
package com.galridex.reader.home.livesessions

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import torvobex.adapters.LiveSessionAdapter
import app.bindings.ActivityViewAllLiveSessionsBinding
import app.common.AppFlags
import app.common.CategoryDataLoader
import app.errors.ApiError
import com.galridex.reader.customviews.WrapContentLinearLayoutManager
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.models.LiveSessionsListResponse
import com.spbmacademy.courses.R
import app.requests.FilterCondition
import app.requests.FilterGroup
import app.requests.LiveSessionsRequest
import app.requests.SortOption

/**
 * Full-list paginated view of live sessions.
 *
 * Filter toggle:
 *   - "Ascending" (selected by default): sorts by startTime ascend
 *   - "Descending": sorts by startTime descend
 *   Tapping a tab re-fetches from page 0.
 */
class ViewAllLiveSessionsActivity :BaseActivity() {
    lateinit var binding: ActivityViewAllLiveSessionsBinding


    private val TAG = "ViewAllLiveSessionsActivity"

    private var adapter: LiveSessionAdapter? = null
    /**
     * Blocks a second scroll-triggered request while one is running; loadMoreIfNearBottom sets it
     * and either callback clears it.
     */
    private var isLoading  = false
    /**
     * Starts false and becomes true only after a successful answer reports hasMore, so scrolling
     * fetches nothing before the first page arrives.
     */
    private var canLoadMore = false
    /**
     * The next page to request. Each success increments it, which makes any older in-flight answer
     * fail the staleness check.
     */
    private var page        = 0
    /**
     * The sum of response totals, 0 when absent, since the last reset; it decides whether the list
     * or the empty view is shown.
     */
    private var loadedCount = 0

    private var pageSize    = 12
    private var isAscending = true  // default: ascending


    // ── Scroll pagination ────────────────────────────────────────────────────

    private fun setupRecyclerView() {
        val layoutManager = WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = LiveSessionAdapter(this, ArrayList(), true, true)
        binding.rvLiveSessions.layoutManager = layoutManager
        binding.rvLiveSessions.adapter       = adapter
        // Nested scrolling is off because the outer scrollView does the scrolling, which is why
        // pagination listens to that view and not to the RecyclerView.
        binding.rvLiveSessions.isNestedScrollingEnabled = false

        binding.scrollView.viewTreeObserver.addOnScrollChangedListener {
            loadMoreIfNearBottom()
        }

        // The first load: page is 0, so the skeleton shows, and reset is false because the adapter
        // starts out empty.
        loadSessions(reset = false, ascending = isAscending)
    }

    private fun loadMoreIfNearBottom() {
        // The scroll view's last child is its content, and diff is how far that content's bottom
        // lies below the visible area. Example: bottom 2400, height 1800 and scrollY 550 give diff
        // 50, which is under 100 and triggers the next page.
        val view = binding.scrollView.getChildAt(binding.scrollView.childCount - 1)
        val diff = view.bottom - (binding.scrollView.height + binding.scrollView.scrollY)
        if (diff < 100 && !isLoading && canLoadMore) {
            // Clearing canLoadMore and setting isLoading before the request keeps the burst of
            // scroll events from issuing duplicate requests.
            canLoadMore = false
            isLoading   = true
            binding.loadMoreProgress.visibility = View.VISIBLE

            loadSessions(reset = false, ascending = isAscending)
        }
    }

    // ── Listeners ────────────────────────────────────────────────────────────

    private fun setupListeners() {
        binding.backButton.setOnClickListener { view ->
            onBackClick(view)
        }

        binding.ascendingTab.setOnClickListener { view ->
            onAscendingFilterClick(view)
        }

        binding.descendingTab.setOnClickListener { view ->
            onDescendingFilterClick(view)
        }

        binding.swipeRefresh.setOnRefreshListener {
            onRefresh()
        }
    }

    private fun onBackClick(view: View) {

        onBackPressed()
    }

    private fun onAscendingFilterClick(view: View) {
        // Tapping the tab that is already selected does nothing; otherwise the state is reset,
        // page 0 is reloaded in ascending order, and the chips are restyled.
        if (!isAscending) {
            pageSize        = 12
            page            = 0
            isAscending     = true
            canLoadMore     = false
            loadedCount     = 0
            loadSessions(reset = true, ascending = true)

            view.setBackgroundResource(R.drawable.bg_category_chip_selected)
            binding.ascendingText
                .setTextColor(getColor(com.paytm.pgsdk.R.color.white))

            binding.descendingTab.setBackgroundResource(R.drawable.bg_category_chip_unselected)
            binding.descendingText
                .setTextColor(getColor(R.color.colorNeutral30))
        }
    }

    private fun onDescendingFilterClick(view: View) {
        if (isAscending) {
            pageSize        = 12
            page            = 0
            isAscending     = false
            canLoadMore     = false
            loadedCount     = 0
            loadSessions(reset = true, ascending = false)

            view.setBackgroundResource(R.drawable.bg_category_chip_selected)
            binding.descendingText
                .setTextColor(getColor(com.paytm.pgsdk.R.color.white))

            binding.ascendingTab.setBackgroundResource(R.drawable.bg_category_chip_unselected)
            binding.ascendingText
                .setTextColor(getColor(R.color.colorNeutral30))
        }
    }

    /**
     * Pull-to-refresh always returns to ascending order, whatever tab was active, and restyles the
     * chips to match.
     */
    private fun onRefresh() {
        pageSize        = 12
        page            = 0
        isAscending     = true
        canLoadMore     = false
        loadedCount     = 0
        loadSessions(reset = true, ascending = true)

        binding.ascendingTab
            .setBackgroundResource(R.drawable.bg_category_chip_selected)
        binding.ascendingText
            .setTextColor(getColor(com.paytm.pgsdk.R.color.white))

        binding.descendingTab
            .setBackgroundResource(R.drawable.bg_category_chip_unselected)
        binding.descendingText
            .setTextColor(getColor(R.color.colorNeutral30))
    }

    // ── Load sessions ────────────────────────────────────────────────────────

    private fun loadSessions(reset: Boolean, ascending: Boolean) {

        val conditions = ArrayList<FilterCondition>()
        val filterGroup = FilterGroup()
        // The order sets both the sort direction and the boolean in the EQUALS condition: false
        // for ascending, true for descending.
        val sortBy = if (ascending) {
            conditions.add(FilterCondition("EQUALS", false))
            SortOption(field = "startTime", order = "ascend")
        } else {
            conditions.add(FilterCondition("EQUALS", true))
            SortOption(field = "startTime", order = "descend")
        }
        filterGroup.addConditions(conditions)

        // The request keeps the page number from the time of the call; the callbacks compare
        // request.page with the current page to spot stale answers.
        val request = LiveSessionsRequest(
            filterGroup = filterGroup,
            page        = page,
            size        = pageSize,
            sortBy      = sortBy,
        )

        // Full skeleton on fresh load
        if (page == 0) binding.skeletonLayout.root.visibility = View.VISIBLE

        CategoryDataLoader.loadLiveSessions(sessionUtility, request, object : CategoryDataLoader.LiveSessionsCallback {
            override fun onSuccess(data: LiveSessionsListResponse) {
                // An answer to a request made before the tab changed or the list was refreshed is dropped.
                if (request.page != page || ascending != isAscending) return
                binding.swipeRefresh.isRefreshing       = false

                // On reset the old items are cleared only once the fresh answer arrives, so the
                // previous list stays visible during the reload.
                if (reset) {
                    adapter?.clearItems()
                }

                // page has not been incremented yet, so the footer spinner is hidden only for
                // follow-up pages.
                if (page > 0) {
                    binding.loadMoreProgress.visibility = View.GONE
                }

                isLoading       = false
                page           += 1
                loadedCount    += (data.total ?: 0)
                canLoadMore     = (data.hasMore == true)

                // Example: a first page with total 0 leaves loadedCount at 0 and shows emptyView.
                // A later page with total 0 keeps the earlier sum, so the list stays visible and
                // that page's data is still appended.
                val dataNotEmpty = (loadedCount > 0)
                if (dataNotEmpty) {
                    binding.rvLiveSessions.visibility        = View.VISIBLE
                    binding.emptyView.visibility       = View.GONE
                    data.data?.let { adapter?.addItems(it) }
                }
                else {
                    binding.rvLiveSessions.visibility        = View.GONE
                    binding.emptyView.visibility       = View.VISIBLE
                }

                binding.skeletonLayout.root.visibility = View.GONE
            }

            // Hides the indicators, and a failed next page may be asked for again by scrolling.
            // page and the list are left unchanged.
            override fun onError(error: ApiError?) {
                if (request.page != page || ascending != isAscending) return
                isLoading = false
                canLoadMore = page > 0
                binding.swipeRefresh.isRefreshing = false
                binding.skeletonLayout.root.visibility = View.GONE
                binding.loadMoreProgress.visibility      = View.GONE
            }
        })
    }

    // ── Sizing ───────────────────────────────────────────────────────────────

    private fun sizeSkeletonItems() {
        // Every skeleton thumbnail gets the same height, equal to the screen width less 40dp and
        // rounded to whole pixels.
        val minHeight  = AppFlags.roundToInt(AppFlags.screenWidth(this) - AppFlags.dpToPx(this, 40f))

        binding.skeletonLayout.firstItem.thumbnail
            .layoutParams.height = minHeight
        binding.skeletonLayout.secondItem.thumbnail
            .layoutParams.height = minHeight
        binding.skeletonLayout.thirdItem.thumbnail
            .layoutParams.height = minHeight
        binding.skeletonLayout.fourthItem.thumbnail
            .layoutParams.height = minHeight

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityViewAllLiveSessionsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Sizing runs before setupRecyclerView, because the first load inside it makes the
        // skeleton visible.
        sizeSkeletonItems()
        setupRecyclerView()
        setupListeners()
    }
}
