/*
 * Shows a fixed block of categories above a course list that loads in pages as the user scrolls.
 * setupCategoryList submits one CATEGORY feed item to the upper RecyclerView. setupCourseList
 * wires an initially empty CourseListAdapter, then hooks the outer scroll view to checkLoadMore
 * and fetches the first page. Each loadBooks reply appends courses and updates offset, total and
 * loading. checkLoadMore reads those fields to decide whether to ask for the next page, so the
 * scroll listener and the fetch callbacks share that state.
 */
package com.galridex.reader.home.torvobex

import android.os.Bundle
import android.view.View
import torvobex.adapters.TorvoBexAdapter
import torvobex.adapters.CourseListAdapter
import torvobex.adapters.FeedItemType
import torvobex.adapters.TitleViewHelper
import app.bindings.AllCategoryViewAllBinding
import common.AppUtils
import app.common.Analytics2
import app.common.CategoryDataLoader
import app.common.SessionUtility
import app.errors.ApiError
import com.galridex.reader.customviews.WrapContentLinearLayoutManager
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.models.TorvoBexMain
import com.galridex.reader.models.SubFilterResponse
import com.spbmacademy.courses.R

class AllCategoryViewAllActivity : BaseActivity() {

    private val TAG = "AllCategoryViewAllActivity"

    lateinit var binding: AllCategoryViewAllBinding

    private lateinit var layoutManager: WrapContentLinearLayoutManager
    private var categoryAdapter: TorvoBexAdapter? = null
    var bookAdapter: CourseListAdapter? = null
        private set
    /**
     * Keeps the feed models that setupCategoryList submits to the category list.
     */
    private val torvoBexItems = ArrayList<TorvoBexMain>()
    /**
     * loading stops repeated scroll events from starting overlapping requests. total is the
     * server's course count from the latest reply and stays 0 until the first reply arrives, so no
     * extra page is requested before then. offset is where the next page starts and moves forward
     * by pageSize only on success.
     */
    var loading = false
    var total = 0
    var offset = 0
    val pageSize = 5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AllCategoryViewAllBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupBackButton()
        setupCategoryList()
        setupCourseList()

    }

    private fun setupBackButton() {
        binding.backButton.setOnClickListener {
            onBackPressed()
        }
    }

    private fun setupCategoryList() {
        val torvoBexModelList = ArrayList<TorvoBexMain>()

        // The category section is a single feed item of CATEGORY type, built from the localized
        // title with count 36.
        val categoriesMain = TorvoBexMain(
            itemType = FeedItemType.CATEGORY.value,
            categoryList = CategoryDataLoader.createStoreHomeEntity(
                applicationLevel.getLocalizedString(R.string.all_categories_title_any_feed, "all_categories_title_any_feed"),
                count = 36
            )
        )
        torvoBexModelList.add(categoriesMain)

        layoutManager = WrapContentLinearLayoutManager(this)
        categoryAdapter = TorvoBexAdapter(this)

        binding.categoryRecyclerView.run {
            layoutManager = this@AllCategoryViewAllActivity.layoutManager
            itemAnimator = null
            adapter = categoryAdapter
        }
        // Nested scrolling is off so the outer scroll view does all the scrolling, which is what
        // checkLoadMore measures.
        binding.categoryRecyclerView.isNestedScrollingEnabled = false
        categoryAdapter!!.submitList(torvoBexModelList)

        torvoBexItems.addAll(torvoBexModelList)

    }

    private fun setupCourseList() {
        val torvoBexModelList = ArrayList<TorvoBexMain>()

        val categoriesMain = TorvoBexMain(
            itemType = FeedItemType.CATEGORY.value,
            categoryList = CategoryDataLoader.createStoreHomeEntity(
                applicationLevel.getLocalizedString(R.string.all_categories_title_any_feed, "all_categories_title_any_feed"),
                count = 36
            )
        )

        torvoBexModelList.add(categoriesMain)

        val manager = WrapContentLinearLayoutManager(this)
        val analyticsPayload = Analytics2.buildPayload(
            "category_page", "All categories", false, 2, "vertical"
        )
        // The adapter starts with no courses; loadBooks fills it page by page.
        bookAdapter = CourseListAdapter(
            this, arrayListOf(), true, true,
            analyticsPayload
        )

        binding.courseRecyclerView.run {
            layoutManager = manager
            itemAnimator = null
            adapter = bookAdapter
        }
        binding.courseRecyclerView.isNestedScrollingEnabled = false

        TitleViewHelper.bindTitle(this, applicationLevel.getLocalizedString(R.string.all_courses_title_any_feed, "all_courses_title_any_feed"),
            R.drawable.ic_torvobex_available_free, binding.titleLayout)

        val activity = this
        // This fires on every scroll change, often many times per gesture, so checkLoadMore relies
        // on the loading flag to avoid duplicate requests.
        binding.scrollView.viewTreeObserver.addOnScrollChangedListener {
            checkLoadMore(activity)
        }

        // The first page is requested at offset 0, and the shimmer stays visible until it answers.
        loadBooks()

    }

    // Loads the next page once the scroll view is close to its bottom
    private fun checkLoadMore(activity: AllCategoryViewAllActivity) {
        // diff is how many pixels of the last child are still below the visible area. For example,
        // a child bottom of 2000, a height of 1200 and a scrollY of 750 give 50, which is under
        // 100 and so triggers a load.
        val view = activity.binding.scrollView.getChildAt(activity.binding.scrollView.childCount - 1) as View
        val diff = view.bottom - (activity.binding.scrollView.height + activity.binding.scrollView.scrollY)
        if (diff < 100 && !activity.loading) {
            val listSize: Int =
                activity.bookAdapter?.let { it.courses.size } ?: 0
            // This stops paging at the server total. With total 12 and pageSize 5, pages at
            // offsets 0, 5 and 10 bring 12 courses, and then 12 < 12 fails.
            if (listSize < total) {
                activity.loading = true
                activity.bookAdapter?.addLoader()
                activity.loadBooks()
            }
        }
    }

    fun loadBooks() {
        val queryMap = hashMapOf<String, String>()

        val subCategory = CategoryDataLoader.createStoreHomeEntity(
            applicationLevel.getLocalizedString(R.string.all_courses_title_any_feed, "all_courses_title_any_feed")
        )

        val queryMapWithPagination = CategoryDataLoader.buildPagedQuery(
            subCategory,
            pageSize,
            offset
        )

        // Fetch the next page of courses
        CategoryDataLoader.fetchSubFilter(queryMapWithPagination, object :
            CategoryDataLoader.SubFilterListener {
            override fun onSuccess(subFilterResponse: SubFilterResponse) {
                // offset still holds the requested page's start here. Only later pages were given
                // a loader row by checkLoadMore, while the first page used the shimmer.
                if (offset > 0)
                    bookAdapter?.removeLoader()

                binding.titleLayout.root.visibility = View.VISIBLE
                binding.shimmerLayout.root.visibility = View.GONE

                this@AllCategoryViewAllActivity.loading = false
                // The offset advances and total updates before the subHome check. A reply without
                // subHome therefore sets total to 0, which ends paging.
                this@AllCategoryViewAllActivity.offset = this@AllCategoryViewAllActivity.offset + pageSize

                this@AllCategoryViewAllActivity.total = subFilterResponse.getSubHome()?.getTotal() ?: 0

                val subHome = subFilterResponse.getSubHome() ?: return
                val bookItems = AppUtils.parseBooks(
                    SessionUtility.getInstance(this@AllCategoryViewAllActivity), subHome.getData()
                )
                bookAdapter?.addCourses(bookItems)
            }

            override fun onError(error: ApiError) {
                // offset is left unchanged on error, so the next scroll near the bottom retries
                // the same page.
                if (offset > 0)
                    bookAdapter?.removeLoader()
                binding.shimmerLayout.root.visibility = View.GONE
                this@AllCategoryViewAllActivity.loading = false
            }
        }
        )
    }

    override fun onBackPressed() {
        // Logs the back event under this screen's name before the normal back handling runs.
        Analytics2.trackBack("all_category_page")
        super.onBackPressed()
    }

}
