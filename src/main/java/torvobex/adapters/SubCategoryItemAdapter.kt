/*
 * Shows sub-category chips on the course view-all screen with one chip selected at a time. Like
 * the top-level chip list, it tracks selection both in its own selectedPosition, applied on bind,
 * and in the activity's categoryChip binding, used to unselect the previous chip. A tap resets the
 * previous chip, restyles the tapped one, shows loading and hands the category straight to
 * selectCategory, without any fetch.
 */
package torvobex.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.bindings.CategoryChipBinding
import app.common.OverallConsumerStats
import com.galridex.reader.entities.StoreCategoryEntity
import com.galridex.reader.home.torvobex.TorvoBexCourseViewAllActivity
import com.spbmacademy.courses.R
import java.util.ArrayList

class SubCategoryItemAdapter(
    private val activity: TorvoBexCourseViewAllActivity,
    private val categories: ArrayList<StoreCategoryEntity>
) :
    RecyclerView.Adapter<SubCategoryItemAdapter.SubCategoryViewHolder>() {

    private val TAG: String = "TorvoBexSubCategoryItemAdapter"

    /**
     * Starts at 0, so the first sub-category is selected on first bind; later taps change it
     * without notifying the adapter.
     */
    private var selectedPosition: Int = 0

    class SubCategoryViewHolder(val binding: CategoryChipBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onBindViewHolder(holder: SubCategoryViewHolder, position: Int) {
        val category = categories[position]

        /**
         * The selected position is drawn as selected on bind. It is registered with the activity
         * so resetCategoryChip can unselect it later.
         */
        if (position == selectedPosition) {
            activity.categoryChip = holder.binding
            holder.binding.chipContainer.setBackgroundResource(R.drawable.bg_category_chip_selected)
            holder.binding.tvChipTitle.setTextColor(
                ContextCompat.getColor(
                    activity,
                    com.paytm.pgsdk.R.color.white
                )
            )
        } else {
            holder.binding.tvChipTitle.setTextColor(
                ContextCompat.getColor(
                    activity,
                    R.color.colorNeutral30
                )
            )
            holder.binding.chipContainer.setBackgroundResource(R.drawable.bg_category_chip_unselected)
        }

        holder.binding.tvChipTitle.text = category.getTitle()

        holder.binding.chipContainer.setOnClickListener {
            // Tapping the chip whose position equals activity.total does nothing.
            if (position == activity.total) {
                return@setOnClickListener
            }

            // Called while activity.categoryChip still holds the previously selected chip, before
            // the assignment below replaces it.
            activity.resetCategoryChip()
            selectedPosition = position
            activity.categoryChip = holder.binding
            holder.binding.chipContainer.setBackgroundResource(R.drawable.bg_category_chip_selected)
            holder.binding.tvChipTitle.setTextColor(
                ContextCompat.getColor(
                    activity,
                    com.paytm.pgsdk.R.color.white
                )
            )
            OverallConsumerStats.showLoading(activity)
            // Unlike the top-level list, position 0 gets no special case: every accepted tap
            // passes the tapped category and its position.
            activity.selectCategory(category, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubCategoryViewHolder {
        val inflater = LayoutInflater.from(activity)
        // Inflated against parent without attaching, since RecyclerView adds the view itself.
        val binding = CategoryChipBinding.inflate(inflater, parent, false)
        return SubCategoryViewHolder(
            binding
        )
    }

    override fun getItemCount(): Int = categories.size
}
