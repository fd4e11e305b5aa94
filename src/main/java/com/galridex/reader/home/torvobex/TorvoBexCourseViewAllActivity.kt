/*
 * Lists courses for a store section, a category or packages, chosen from intent extras, and loads
 * them in pages of 12 as the outer scroll view nears its bottom. onCreate sizes the shimmer cards,
 * then reads the extras, sets the title and starts the first page. It then fetches a horizontal
 * strip of categories when a category was passed. selectCategory, selectCategoryWithList and
 * resetCategory switch the filter by resetting offset, setting loading and reloading with
 * showAllClicked true, so the reply replaces the list. The scroll listener and the fetch callbacks
 * share offset, loading and pageTotal, while the chip bindings are kept only so they can be
 * restyled as unselected.
 */
package com.galridex.reader.home.torvobex

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import torvobex.adapters.CategoryListingAdapter
import torvobex.adapters.CourseListAdapter
import torvobex.adapters.SubCategoryItemAdapter
import app.bindings.TorvoBexCourseViewAllBinding
import app.bindings.CategoryChipBinding
import app.bindings.SelectedChipBinding
import app.common.AppFlags
import app.common.Analytics2
import common.AppUtils
import app.common.BundleKeys.INSTANCE as BundleKeys
import app.common.CategoryDataLoader
import app.common.CourseNavigator
import app.common.SessionUtility
import app.errors.ApiError
import com.galridex.reader.customviews.WrapContentLinearLayoutManager
import com.galridex.reader.entities.StoreCategoryEntity
import com.galridex.reader.entities.StoreHomeEntity
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.models.SubFilterResponse
import com.spbmacademy.courses.R

class TorvoBexCourseViewAllActivity : BaseActivity() {

    private val TAG = "TorvoBexCourseViewAllActivity"

    lateinit var binding: TorvoBexCourseViewAllBinding

    /**
     * These are filled from the intent in initFromIntent and decide both the page title and which
     * query loadBooks builds.
     */
    private var storeHome: StoreHomeEntity? = null
    private var category: StoreCategoryEntity? = null
    private var isPackage = false

    /**
     * pageTotal comes from the latest reply and is the only count checkLoadMore checks. total and
     * totalCount hold the counts handed to the select methods.
     */
    var loading = false
    var totalCount = 0
    var total = 0
    var offset = 0
    var pageTotal = 0
    val pageSize = 12

    var bookAdapter: CourseListAdapter? = null
        private set

    private var selectedCategory: StoreCategoryEntity? = null

    /**
     * These chip bindings are remembered so resetSelectedChip and resetCategoryChip can restyle
     * them later.
     */
    var selectedChip: SelectedChipBinding? = null

    var categoryChip: CategoryChipBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TorvoBexCourseViewAllBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // initFromIntent must run before loadCategories, because loadCategories reads the category
        // that it sets.
        adjustCardHeights()
        initFromIntent()
        setupBackButton()
        loadCategories()
    }

    // Sizes the shimmer placeholders from the screen width
    fun adjustCardHeights() {
        // The available width is the screen width less 40 dp converted to pixels.
        // AppFlags.getCardHeight turns it into the thumbnail height applied to all four
        // placeholder cards.
        val layoutParamsSize = AppFlags.getCardHeight(AppFlags.getScreenWidth(this) - AppFlags.dpToPx(this, 40f))

        binding.shimmerLayout.shimmerItem1.thumbnail.layoutParams.height = layoutParamsSize
        binding.shimmerLayout.shimmerItem2.thumbnail.layoutParams.height = layoutParamsSize
        binding.shimmerLayout.shimmerItem3.thumbnail.layoutParams.height = layoutParamsSize
        binding.shimmerLayout.shimmerItem4.thumbnail.layoutParams.height = layoutParamsSize

    }

    private fun initFromIntent() {
        storeHome = intent.getSerializableExtra(BundleKeys.storeHomeEntity) as StoreHomeEntity?
        category =
            intent.getSerializableExtra(BundleKeys.storeCategoryEntity) as StoreCategoryEntity?
        isPackage = intent.getBooleanExtra(BundleKeys.packageViewAll, false)

        // Determine page title based on context
        val pageTitle = when {
            isPackage -> applicationLevel.getLocalizedString(R.string.all_package_title_torvobex, "all_package_title_torvobex")
            storeHome?.title != null -> storeHome?.title
            category?.getTitle() != null -> category?.getTitle()
            else -> storeHome?.title
        }

        binding.titleText.text = pageTitle

        // This also starts the first page load, so it needs storeHome, category and isPackage to
        // be set above.
        setupCourseList(pageTitle)
    }

    private fun setupCourseList(pageTitle: String?) {
        val layoutManager = WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        val analyticsPayload = Analytics2.buildPayload(
            "category_page", pageTitle, false, null, "vertical"
        )
        bookAdapter = CourseListAdapter(
            this, arrayListOf(), true, true,
            analyticsPayload
        )

        binding.courseRecyclerView.apply {
            this.layoutManager = layoutManager
            this.adapter = bookAdapter
        }
        binding.courseRecyclerView.isNestedScrollingEnabled = false

        val activity = this
        // Every scroll change runs the check, and checkLoadMore relies on the loading flag to skip
        // duplicate requests.
        binding.scrollView.viewTreeObserver.addOnScrollChangedListener {
            checkLoadMore(activity)
        }

        loadBooks()
    }

    // Loads the next page once the scroll view is close to its bottom
    private fun checkLoadMore(activity: TorvoBexCourseViewAllActivity) {
        val view = activity.binding.scrollView.getChildAt(activity.binding.scrollView.childCount - 1) as View
        // diff is how many pixels of the last child are still below the visible area. A value
        // under 100 counts as the bottom being reached.
        val diff = view.bottom - (activity.binding.scrollView.height + activity.binding.scrollView.scrollY)
        if (diff < 100 && !activity.loading) {
            val listSize: Int =
                activity.bookAdapter?.let { it.courses.size } ?: 0
            // This bounds paging by pageTotal. With pageTotal 30 and pageSize 12, pages at offsets
            // 0, 12 and 24 load 30 courses, and then 30 < 30 fails.
            if (listSize < activity.pageTotal) {
                activity.loading = true
                activity.bookAdapter?.addLoader()
                activity.loadBooks()
            }
        }
    }

    private fun setupBackButton() {
        binding.backButton.setOnClickListener {
            onBackPressed()
        }
    }

    fun loadCategories() {
        // Without a category from the intent, the strip is hidden and nothing is fetched.
        if (category == null) {
            binding.categoryRecyclerView.visibility = View.GONE
            return
        }

        CategoryDataLoader.fetchCategories(object : CategoryDataLoader.CategoryCallback {
            override fun onSuccess(categoryDataResponse: List<StoreCategoryEntity>) {
                val layoutManager = LinearLayoutManager(
                    this@TorvoBexCourseViewAllActivity, LinearLayoutManager.HORIZONTAL, false
                )

                // An empty reply returns before the strip's visibility or adapter is touched.
                if (categoryDataResponse.isEmpty()) return

                val listWithAll = ArrayList<StoreCategoryEntity>()

                // A synthetic first entry carrying only the localized "All" title is placed ahead
                // of the fetched categories.
                val allCategory = StoreCategoryEntity().apply {
                    title = applicationLevel.getLocalizedString(R.string.all, "all")
                }
                listWithAll.add(allCategory)
                listWithAll.addAll(categoryDataResponse)

                this@TorvoBexCourseViewAllActivity.binding.categoryRecyclerView.visibility =
                    View.VISIBLE

                val torvoBexCategoryAdapter = CategoryListingAdapter(
                    this@TorvoBexCourseViewAllActivity,
                    listWithAll
                )
                this@TorvoBexCourseViewAllActivity.binding.categoryRecyclerView.apply {
                    this.layoutManager = layoutManager
                    adapter = torvoBexCategoryAdapter
                }

            }

            // Errors leave the strip as it was.
            override fun onError(error: ApiError) {
            }
        }, category)
    }

    fun loadBooks(showAllClicked: Boolean = false) {
        val queryParams = hashMapOf<String, String>()

        // The precedence is the category the user picked, then the store section (with the package
        // flag), then the category from the intent.
        val queryMap: Map<String, String> = when {
            selectedCategory != null -> {
                val storeCategory = selectedCategory!!
                CategoryDataLoader.buildCategoryQuery(storeCategory, pageSize, offset)
            }

            storeHome != null -> {
                CategoryDataLoader.buildStoreHomeQuery(
                    storeHome!!,
                    pageSize,
                    offset,
                    isPackage
                )
            }

            else -> {
                // Fall back to the category from the intent
                CategoryDataLoader.buildCategoryQuery(category, pageSize, offset)
            }
        }


        CategoryDataLoader.fetchSubFilter(queryMap, object :
            CategoryDataLoader.SubFilterListener {
            override fun onSuccess(subFilterResponse: SubFilterResponse) {
                // CourseNavigator is reset on both success and error.
                CourseNavigator.reset()
                // When switching filters, the old courses are cleared only once the new page
                // arrives, so after an error the previous list stays on screen.
                if (showAllClicked)
                    bookAdapter?.clearCourses()

                if (offset > 0)
                    bookAdapter?.removeLoader()

                this@TorvoBexCourseViewAllActivity.loading = false
                // The offset moves forward by pageSize only on success; an error keeps it so the
                // next scroll retries the same page.
                this@TorvoBexCourseViewAllActivity.offset = this@TorvoBexCourseViewAllActivity.offset + pageSize
                this@TorvoBexCourseViewAllActivity.pageTotal = subFilterResponse.getSubHome()?.getTotal() ?: 0

                val bookItems = AppUtils.parseBooks(
                    SessionUtility.getInstance(this@TorvoBexCourseViewAllActivity), subFilterResponse.getSubHome()?.getData()
                )
                bookAdapter?.addCourses(bookItems)

                binding.shimmerLayout.root.visibility = View.GONE
            }

            override fun onError(error: ApiError) {
                CourseNavigator.reset()
                if (offset > 0)
                    bookAdapter?.removeLoader()
                this@TorvoBexCourseViewAllActivity.loading = false
                binding.shimmerLayout.root.visibility = View.GONE
            }
        }
        )
    }

    fun selectCategory(storeCategory: StoreCategoryEntity?, count: Int) {
        // Paging restarts at offset 0. loading is set first so scroll events cannot request a page
        // of the old filter before this reply, and showAllClicked makes the reply replace the
        // list.
        offset = 0
        loading = true
        selectedCategory = storeCategory
        total = count
        loadBooks(true)
    }

    fun selectCategoryWithList(storeCategory: StoreCategoryEntity?, count: Int, list: List<StoreCategoryEntity>?) {
        offset = 0
        loading = true
        selectedCategory = storeCategory
        // This variant stores the count in totalCount rather than total.
        totalCount = count
        loadBooks(true)

        // This must follow the assignment above, because showCategoryList uses selectedCategory as
        // its "All" entry.
        showCategoryList(list)
    }

    fun resetCategory(storeCategory: StoreCategoryEntity?, count: Int) {
        offset = 0
        loading = true
        selectedCategory = storeCategory
        totalCount = count
        loadBooks(true)

        // Beyond reloading, this hides the sub-category row, forgets the category chip and zeroes
        // total.
        hideCategoryViews()
        categoryChip = null
        total = 0
    }

    fun showCategoryList(list: List<StoreCategoryEntity>?) {
        // A null or empty list hides the sub-category header and row.
        if (list == null || list.isEmpty()) {
            binding.subCategoryHeader.visibility = View.GONE
            binding.subCategoryRecyclerView.visibility = View.GONE
            return
        }

        val layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.HORIZONTAL, false
        )

        val listWithAll = ArrayList<StoreCategoryEntity>()

        val allCategory = selectedCategory
        // This renames the selectedCategory object itself to the localized "All", so that same
        // entity sits first in the sub-category row.
        allCategory?.setTitle(applicationLevel.getLocalizedString(R.string.all, "all"))

        // With no selected category, it returns without changing the row's visibility.
        if (allCategory == null) return

        listWithAll.add(allCategory)
        listWithAll.addAll(list)

        binding.subCategoryHeader.visibility = View.VISIBLE
        binding.subCategoryRecyclerView.visibility = View.VISIBLE

        val adapter = SubCategoryItemAdapter(
            this,
            listWithAll,
        )

        binding.subCategoryRecyclerView.apply {
            this.layoutManager = layoutManager
            this.adapter = adapter
        }

    }

    fun resetSelectedChip() {
        // Restores the unselected colour and background on the remembered chip. It does nothing
        // when none is stored, and the reference is kept.
        selectedChip?.chipText?.setTextColor(
            ContextCompat.getColor(
                this@TorvoBexCourseViewAllActivity, R.color.colorNeutral30
            )
        )
        selectedChip?.chipLayout?.setBackgroundResource(R.drawable.bg_category_chip_unselected)
    }

    fun hideCategoryViews() {
        binding.subCategoryHeader.visibility = View.GONE
        binding.subCategoryRecyclerView.visibility = View.GONE
    }

    fun resetCategoryChip() {
        categoryChip?.chipText?.setTextColor(
            ContextCompat.getColor(
                this@TorvoBexCourseViewAllActivity, R.color.colorNeutral30
            )
        )
        // This is the same unselected styling as resetSelectedChip, applied to the category chip.
        categoryChip?.chipLayout?.setBackgroundResource(R.drawable.bg_category_chip_unselected)
    }

    override fun onBackPressed() {
        // The back event name depends on whether the screen was opened for packages.
        val eventName = if (isPackage) {
            "package_page"
        } else {
            "category_page"
        }
        Analytics2.trackBack(eventName)
        super.onBackPressed()
    }

}
