/*
 * Shows store categories as square cards in a two-column layout, each with a cover, a title and a
 * course count, and opens the category's course list on tap. submitList appends and notifies only
 * the new range, while clearItems replaces the whole list. Calling clearItems and then submitList
 * swaps one set of cards for another.
 */
package torvobex.adapters

import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.bindings.CategoryItemBinding
import app.common.AppFlags
import app.common.Analytics2
import app.common.BundleKeys.INSTANCE as BundleKeys
import app.common.ImageLoader
import com.galridex.reader.entities.StoreCategoryEntity
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.home.torvobex.TorvoBexCourseViewAllActivity
import com.spbmacademy.courses.R
import java.io.Serializable

class CategoryViewAllAdapter(private val activity: BaseActivity, list: ArrayList<StoreCategoryEntity>) :
    RecyclerView.Adapter<CategoryViewAllAdapter.CategoryItemViewHolder>() {
    /**
     * Starts as the very list passed in, so appends through submitList also change the caller's
     * list until clearItems swaps in a fresh one.
     */
    private var items = list
    private val TAG = "AllCategoryViewAllItemAdapter"


    class CategoryItemViewHolder(val binding: CategoryItemBinding): RecyclerView.ViewHolder(binding.root) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewAllAdapter.CategoryItemViewHolder {
        val binding = CategoryItemBinding.inflate(LayoutInflater.from(activity), parent, false)
        return CategoryItemViewHolder(binding)
    }

    fun submitList(newGraphyList: List<StoreCategoryEntity>) {
        items.addAll(newGraphyList)
        // The insert range starts where the old end was: with 6 items and 4 new ones the size
        // becomes 10, so positions 6 to 9 are notified.
        notifyItemRangeInserted(items.size - newGraphyList.size, newGraphyList.size)
    }

    fun clearItems(){
        items = ArrayList()
        notifyDataSetChanged()
    }

    /**
     * Screen width minus 52 dp, halved, gives one column's width; for a 1080 px screen at 3 px per
     * dp that is (1080 - 156) / 2 = 462 px.
     */
    fun getItemWidth(): Float {
        return ((AppFlags.getScreenWidth(this.activity) - AppFlags.convertDpToPx(
            activity,
            60f - 8f
        )) / 2)
    }

    override fun onBindViewHolder(holder: CategoryViewAllAdapter.CategoryItemViewHolder, position: Int) {
        val item = items[position]
        val courseWidth = getItemWidth()

        val params =
            LinearLayout.LayoutParams(courseWidth.toInt(), courseWidth.toInt())
        // Even positions lean to the start and odd ones to the end, matching the left and right
        // columns of a two-wide grid.
        if (position % 2 == 0) {
            params.gravity = Gravity.START
        } else {
            params.gravity = Gravity.END
        }
        params.setMargins(
            0,
            AppFlags.convertDpToPx(activity, 12f).toInt(),
            AppFlags.convertDpToPx(activity, 0f).toInt(),
            0
        )

        val courseCoverVersion = AppFlags.getCoverVersion(item.courseCoverVersion)
        val image = item.defaultCover
        ImageLoader.loadImage(
            holder.binding.coverImage, ImageLoader.getCoverUrl(
                item.getCourseId(),
                courseCoverVersion, image
            )
        )
        holder.binding.title.text = item.title

        // Only counts above 1 take the plural string; 0 and 1 both use the single form.
        if (item.count > 1) {
            holder.binding.courseCount.text = activity.applicationLevel.getLocalizedFormat(R.string.course_count_feed, "course_count_feed", item.count)
        } else {
            holder.binding.courseCount.text = activity.applicationLevel.getLocalizedFormat(R.string.course_count_feed_single, "course_count_feed_single", item.count)
        }

        holder.binding.card.layoutParams = params
        holder.binding.card.setOnClickListener({


            Analytics2.logCategoryClick(item.title, false, position, item.count, "all_categories")
            val intent = Intent(activity, TorvoBexCourseViewAllActivity::class.java)
            // Passing the entity as a Serializable requires StoreCategoryEntity to implement it,
            // or the cast throws.
            intent.putExtra(BundleKeys.getStoreCategoryEntity(), item as Serializable)
            activity.startActivity(intent)


        })

    }

    override fun getItemCount(): Int {
        return items.size
    }



}
