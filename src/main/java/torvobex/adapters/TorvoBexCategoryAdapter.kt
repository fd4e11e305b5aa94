/*
 * Shows home-feed categories as cards with the first course's cover, the label and a course count.
 * Tapping a card logs a category analytics event from "all_categories" and opens
 * TorvoBexCourseViewAllActivity with a level-one StoreCategoryEntity built from the category,
 * whose breadcrumb holds only the label and whose query data is empty.
 */
package torvobex.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.bindings.CategoryItemBinding2 as CategoryItemBinding

import app.common.AppFlags
import app.common.Analytics2
import app.common.BundleKeys.INSTANCE as BundleKeys
import app.common.ImageLoader

import com.galridex.reader.entities.StoreCategoryEntity
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.home.torvobex.TorvoBexCourseViewAllActivity
import com.galridex.reader.models.HomeFeedCategories
import com.spbmacademy.courses.R

class TorvoBexCategoryAdapter(
    private val activity: BaseActivity,
    private val categories: ArrayList<HomeFeedCategories>,
    private var query: String?
) : RecyclerView.Adapter<TorvoBexCategoryAdapter.CategoryViewHolder>() {

    private val logTag = "TorvoBexCategoryItemAdapter"

    /**
     * Recomputed on each read as 40% of screen width; a 1080px screen gives 432.
     */
    val itemWidth: Float
        get() = AppFlags.getScreenWidth(activity) * 0.4f

    /**
     * A null label becomes an empty string and a null count becomes 0 in the entity passed through
     * the intent.
     */
    private fun onCategoryClick(category: HomeFeedCategories, pos: Int,adapter: TorvoBexCategoryAdapter, view: View?) {
        Analytics2.logCategoryTapped(
            category.label ?: "",
            true,
            pos,
            null,
            "all_categories"
        )

        val breadcrumbArrayList: ArrayList<String> = ArrayList()
        breadcrumbArrayList.add(category.label ?: "")
        val categoryEntity = StoreCategoryEntity()
        categoryEntity.title = category.label ?: ""
        categoryEntity.breadCrum = breadcrumbArrayList
        categoryEntity.queryData = ""
        categoryEntity.level = 1

        // Count 0 when the category has none.
        categoryEntity.count = category.count ?: 0

        val intent = Intent(
            adapter.activity,
            TorvoBexCourseViewAllActivity::class.java
        )
        intent.putExtra(BundleKeys.storeCategoryEntity, categoryEntity)
        adapter.activity.startActivity(intent)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        holder.binding.apply {
            val cardWidth = itemWidth
            val cardHeight = AppFlags.getHeightForWidth(cardWidth)

            // A null or empty course list leaves the cover id, version and default all null for
            // getCoverUrl.
            val course = category.courses?.firstOrNull()
            ImageLoader.loadImage(
                cover,
                ImageLoader.getCoverUrl(course?.id, course?.coverVersion, course?.defaultCover)
            )


            categoryName.text = category.label
            // Only counts above 1 use the plural format; 0, 1 and null use the single format,
            // which receives the raw count, null included.
            if ((category.count ?: 0) > 1) {
                courseCount.text =
                    activity.applicationLevel.getLocalizedFormat(R.string.course_count_feed, "course_count_feed", category.count)
            } else {
                courseCount.text =
                    activity.applicationLevel.getLocalizedFormat(R.string.course_count_feed_single, "course_count_feed_single", category.count)
            }

            // The listener captures the bound position, which is logged as given, 0-based.
            holder.binding.rootCard.setOnClickListener { view: View? ->
                onCategoryClick(
                    category,
                    position,
                    this@TorvoBexCategoryAdapter,
                    view
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val binding =
            CategoryItemBinding.inflate(LayoutInflater.from(activity), parent, false)
        return CategoryViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    class CategoryViewHolder(val binding: CategoryItemBinding) : RecyclerView.ViewHolder(binding.root)
}
