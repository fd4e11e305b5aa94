/*
 * Drives a feed whose rows are typed by each item's dataType: getItemViewType turns it into a
 * FeedItemType code, and the create and bind methods turn that code back into a type to pick the
 * holder and its bind call. The category row is the one that loads data: it asks
 * CategoryDataLoader for categories and, on success, builds a nested two-column grid backed by
 * CategoryViewAllAdapter, showing at most six until the user expands it. Rows only ever get
 * appended, through submitList.
 */
package torvobex.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bindings.CourseItemBinding
import app.bindings.FooterBinding
import app.bindings.GenericItemBinding
import app.bindings.LoadingBinding
import app.common.AppFlags
import app.common.CategoryDataLoader
import app.errors.ApiError
import com.galridex.reader.entities.StoreCategoryEntity
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.models.TorvoBexMain
import com.spbmacademy.courses.R

class TorvoBexAdapter(private val activity: BaseActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the feed rows in order; positions passed to the bind and view-type methods index
     * straight into it.
     */
    private var itemList = ArrayList<TorvoBexMain>()

    class GenericViewHolder(
        private val activity: BaseActivity,
        private val adapter: TorvoBexAdapter,
        private val binding: GenericItemBinding
    ) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(torvoBexMain: TorvoBexMain, position: Int) {

        }
    }

    class CategoryViewHolder(
        val activity: BaseActivity,
        private val adapter: TorvoBexAdapter,
        val binding: CourseItemBinding
    ) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(torvoBexMain: TorvoBexMain, position: Int) {
            // Local to this bind call and captured by the click listener, so each fresh bind
            // starts collapsed and flips on every tap.
            var isViewMore = false
            // Hidden while the title and container are set up; it is made visible again at the end
            // of this method and once more when categories load.
            binding.root.visibility = View.GONE
            TitleViewHelper.bindTitle(
                activity,
                activity.applicationLevel.getLocalizedString(
                    R.string.all_categories_title_any_feed,
                    "all_categories_title_any_feed"
                ),
                R.drawable.ic_torvobex_category,
                binding.titleLayout
            )

            binding.categoryContainer.layoutParams =
                TitleViewHelper.createMarginParams(
                    activity,
                    marginTop = 0,
                    marginBottom = 0
                )

            binding.categoryContainer.setPadding(
                0,
                AppFlags.dpToPx(10f), //Top
                0,               //Right
                0                //Bottom
            )


            // Each success sets a new grid manager and adapter on the nested list, so repeated
            // binds don't add items to an earlier adapter.
            CategoryDataLoader.getCategories(object :
                CategoryDataLoader.CategoryCallback {
                override fun onSuccess(categoryDataResponse: List<StoreCategoryEntity>) {
                    val gridLayoutManager = GridLayoutManager(activity, 2)
                    // The shimmer placeholder is hidden only on success; onError changes no views.
                    binding.shimmerLayout.root.visibility = View.GONE
                    var topItems: List<StoreCategoryEntity> = ArrayList()
                    val activity = this@CategoryViewHolder.activity ?: return
                    val storeCategoryEntity = ArrayList<StoreCategoryEntity>()
                    // The new adapter gets its own empty list, so every card comes in through
                    // submitList below.
                    val listAdapter = CategoryViewAllAdapter(activity, storeCategoryEntity)
                    binding.recyclerView.apply {
                        layoutManager = gridLayoutManager
                        this.adapter = listAdapter
                    }
                    // Above six categories only the first six show, with a view-all link: with 10
                    // categories, 6 cards appear and the link carries the count 10. Six or fewer
                    // are shown in full with no link.
                    if (categoryDataResponse.size > 6) {
                        // subList returns a view of the response, not a copy, and is reused
                        // whenever the grid collapses again.
                        topItems = categoryDataResponse.subList(0, 6)
                        binding.viewAllText.visibility = View.VISIBLE
                        binding.viewAllText.text =
                            activity.applicationLevel.getLocalizedFormat(
                                R.string.view_all_category,
                                "view_all_category",
                                categoryDataResponse.size
                            )
                        listAdapter.submitList(topItems)
                        binding.viewAllText.setOnClickListener {
                            // Each tap clears the grid and refills it, so the cards switch between
                            // the six top items and the full list while the label switches between
                            // view-less and view-all wording.
                            if (!isViewMore) {
                                binding.viewAllText.text =
                                    activity.applicationLevel.getLocalizedFormat(
                                        R.string.view_less_category,
                                        "view_less_category",
                                        categoryDataResponse.size
                                    )
                                listAdapter.clearItems()
                                listAdapter.submitList(categoryDataResponse)
                            } else {
                                binding.viewAllText.text =
                                    activity.applicationLevel.getLocalizedFormat(
                                        R.string.view_all_category,
                                        "view_all_category",
                                        categoryDataResponse.size
                                    )
                                listAdapter.clearItems()
                                listAdapter.submitList(topItems)
                            }
                            isViewMore = !isViewMore
                        }
                    } else {
                        listAdapter.submitList(categoryDataResponse)
                        binding.viewAllText.visibility = View.GONE
                    }

                    binding.root.visibility = View.VISIBLE
                }

                override fun onError(error: ApiError) {
                }
            })

            // Set right after the load is started, so the row shows whether or not the callback
            // has fired.
            binding.root.visibility = View.VISIBLE
        }
    }


    class FooterViewHolder(
        private val activity: BaseActivity,
        val binding: FooterBinding
    ) :
        RecyclerView.ViewHolder(binding.root) {

        fun bindFooter() {
        }
    }

    class CourseViewHolder(
        private val activity: BaseActivity?,
        private val adapter: TorvoBexAdapter,
        private val binding: CourseItemBinding
    ) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(torvoBexMain: TorvoBexMain, position: Int) {

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(activity)
        // COURSE and CATEGORY both inflate the course item layout; any code that matches no listed
        // type falls back to the generic row.
        return when (FeedItemType.fromCode(viewType)) {
            FeedItemType.COURSE -> {
                val binding = CourseItemBinding.inflate(layoutInflater, parent, false)
                CourseViewHolder(activity, this, binding)
            }

            FeedItemType.CATEGORY -> {
                val binding = CourseItemBinding.inflate(layoutInflater, parent, false)
                CategoryViewHolder(activity, this, binding)
            }

            FeedItemType.LOADING -> {
                val binding = LoadingBinding.inflate(layoutInflater, parent, false)
                LoadingViewHolder(activity, binding)
            }

            FeedItemType.FOOTER -> {
                val binding = FooterBinding.inflate(layoutInflater, parent, false)
                FooterViewHolder(activity, binding)
            }

            else -> {
                val binding = GenericItemBinding.inflate(layoutInflater, parent, false)
                GenericViewHolder(activity, this, binding)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each branch casts to the holder built for the same code in onCreateViewHolder, so the
        // two when blocks must list the same types in step.
        when (FeedItemType.fromCode(holder.itemViewType)) {
            FeedItemType.COURSE -> {
                (holder as CourseViewHolder).bind(
                    itemList[position], position
                )
            }

            FeedItemType.CATEGORY -> {
                (holder as CategoryViewHolder).bind(
                    itemList[position], position
                )
            }

            FeedItemType.LOADING -> {
                (holder as LoadingViewHolder).setItemHeight()
            }

            FeedItemType.FOOTER -> {
                (holder as FooterViewHolder).bindFooter()
            }

            else -> {
                (holder as GenericViewHolder).bind(
                    itemList[position], position
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun getItemViewType(position: Int): Int {
        // The safe call lets a null row or a missing dataType reach fromValue, which then decides
        // the code.
        return FeedItemType.fromValue(itemList[position]?.dataType).code
    }

    /**
     * Appends after the existing rows; the inserted range starts at the old size, so 3 rows plus 2
     * new ones notifies positions 3 and 4.
     */
    fun submitList(newGraphyList: List<TorvoBexMain>) {
        itemList.addAll(newGraphyList)
        notifyItemRangeInserted(itemList.size - newGraphyList.size, newGraphyList.size)
    }
}
