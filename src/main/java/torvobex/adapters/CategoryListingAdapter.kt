/*
 * Shows the top-level category chips of the course view-all screen and keeps one of them selected.
 * Selection lives in two places: the adapter's selectedPosition, which is applied when rows are
 * bound, and the activity's selectedChip binding, which is used to unselect the previous chip on
 * the next tap. A tap clears the old chip through the activity, restyles the tapped chip in place
 * and shows loading. It then either resets the category for position 0 or fetches sub-categories
 * and passes the result to the activity.
 */
package torvobex.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.bindings.SelectedChipBinding
import app.common.CategoryDataLoader
import app.common.OverallConsumerStats
import app.errors.ApiError
import com.galridex.reader.entities.StoreCategoryEntity
import com.galridex.reader.home.torvobex.TorvoBexCourseViewAllActivity
import com.spbmacademy.courses.R
import java.util.ArrayList

class CategoryListingAdapter(
    val activity: TorvoBexCourseViewAllActivity,
    private val categories: ArrayList<StoreCategoryEntity>
) :
    RecyclerView.Adapter<CategoryListingAdapter.CategoryViewHolder>() {

    private val TAG: String = "CategoryListingAdapter"

    /**
     * Starts at 0, so the first chip is drawn selected before any tap. It changes only in the
     * click handler, with no notify call, so other rows keep their look until the activity resets
     * them.
     */
    private var selectedPosition: Int = 0

    class CategoryViewHolder(val binding: SelectedChipBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]

        /**
         * The selected position is drawn as selected. Its binding is registered on every bind,
         * so resetSelectedChip can clear it later.
         */
        if (position == selectedPosition) {
            activity.selectedChip = holder.binding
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
            // A tap on the chip whose position equals activity.totalCount is ignored, leaving
            // selection and loading untouched.
            if (position == activity.totalCount) {
                return@setOnClickListener
            }

            // Runs while activity.selectedChip still holds the previous chip's binding; it is
            // replaced only on the next line.
            activity.resetSelectedChip()

            activity.selectedChip = holder.binding
            selectedPosition = position

            holder.binding.chipContainer.setBackgroundResource(R.drawable.bg_category_chip_selected)
            holder.binding.tvChipTitle.setTextColor(
                ContextCompat.getColor(
                    activity,
                    com.paytm.pgsdk.R.color.white
                )
            )

            OverallConsumerStats.showLoading(activity)

            // Position 0 fetches nothing, and resetCategory gets a null category. Any other
            // position, for example 2, requests the sub-categories of categories[2].
            if (position == 0) {
                activity.resetCategory(null, position)
            } else CategoryDataLoader.loadSubCategories(
                object : CategoryDataLoader.CategoryCallback {
                    override fun onSuccess(categoryDataResponse: List<StoreCategoryEntity>) {
                        // An empty list is handled like an error, so the category is shown through
                        // resetCategory; a non-empty list goes to selectCategoryWithList.
                        if (categoryDataResponse.isEmpty()) {
                            activity.resetCategory(category, position)
                        } else activity.selectCategoryWithList(
                            category,
                            position,
                            categoryDataResponse
                        )
                    }

                    // On error the category is shown without sub-categories, as for an empty result.
                    override fun onError(error: ApiError) {
                        activity.resetCategory(category, position)
                    }
                }, category
            )

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val inflater = LayoutInflater.from(activity)
        val binding = SelectedChipBinding.inflate(
            inflater, parent, false
        )
        return CategoryViewHolder(
            binding
        )
    }

    override fun getItemCount(): Int = categories.size
}
