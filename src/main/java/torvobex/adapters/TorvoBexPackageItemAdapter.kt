/*
 * Lists package cards, either stacked full width or side by side in a horizontal row, as chosen by
 * isFullWidth. The view holder reads the adapter's items, isFullWidth and card width through its
 * adapter reference, so the list passed in is the one it binds. Binding sizes the card and builds
 * the price line from the price, mrp, discount and tax fields. It also shows the user count,
 * rating and up to two course previews, and sets a tap that logs an analytics event before opening
 * course detail. appendItems grows the list for later pages.
 */
package torvobex.adapters

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.bindings.LoadingBinding
import app.bindings.PackageItemBinding
import app.common.Analytics2
import app.common.AppFlags
import app.common.AppUtils
import app.common.ImageLoader
import app.common.SessionUtility
import com.galridex.reader.entities.BookEntity
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.models.CoursePackageItem
import com.spbmacademy.courses.R
import java.text.NumberFormat
import java.text.ParseException
import java.util.ArrayList
import java.util.Locale
import org.json.JSONObject

class TorvoBexPackageItemAdapter(
    private val activity: BaseActivity,
    val items: ArrayList<BookEntity>,
    val isFullWidth: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val logTag = "TorvoBexPackageItemAdapter"

    /**
     * View type ids: package cards use 1 and the loading row uses 0.
     */
    private val packageViewType = 1

    private var loadingViewType = 0

    /**
     * When true, the last entry of items is drawn as a loading row instead of a card; it still
     * counts in getItemCount.
     */
    private var hasLoader: Boolean = false

    /**
     * Screen width minus 40 dp; if dpToPx turns 40 dp into 120 px, a 1080 px screen gives a 960 px
     * card.
     */
    fun getCardWidth(): Float {
        return AppFlags.getScreenWidth(activity) - AppFlags.dpToPx(activity, 16.0F + 24.0F)
    }

    /**
     * Adds to the same list the view holders read and notifies only the new range: with 10 items
     * and 5 new ones, positions 10 to 14 are inserted.
     */
    fun appendItems(newGraphyList: java.util.ArrayList<BookEntity>) {
        val insertStart = items.size
        items.addAll(newGraphyList)
        notifyItemRangeInserted(insertStart, newGraphyList.size)
    }

    override fun getItemCount(): Int = items.size

    /**
     * With hasLoader set and 6 items, position 5 is the loading row and positions 0 to 4 are
     * cards.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == items.size - 1 && hasLoader) {
            loadingViewType
        } else
            packageViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder.itemViewType == loadingViewType) {
            val viewHolder = holder as LoadingViewHolder
            // The 300 dp height only takes effect for horizontal lists; full-width loaders keep
            // their layout.
            viewHolder.setItemHeight(isFullWidth, 300)
        } else {
            val viewHolder = holder as PackageItemViewHolder
            viewHolder.bind(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(activity)

        if (viewType == loadingViewType) {
            val loadingViewBinding = LoadingBinding.inflate(inflater, parent, false)
            return LoadingViewHolder(
                activity,
                loadingViewBinding
            )
        }
        val binding = PackageItemBinding.inflate(inflater, parent, false)
        return PackageItemViewHolder(
            activity,
            this,
            binding
        )
    }

    class PackageItemViewHolder(
        private val activity: BaseActivity,
        private val adapter: TorvoBexPackageItemAdapter,
        private val binding: PackageItemBinding
    ) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(position: Int) {
            val sessionUtility = SessionUtility.getInstance(activity)
            val format = NumberFormat.getInstance(Locale.US)
            val courseItem = adapter.items[position]

            val currency = SessionUtility.getInstance(activity).getCurrencySymbol()

            val itemWidth: Float
            val itemMarginRight: Float
            val itemMarginBottom: Float

            // In full width, the card spans getCardWidth and has no right margin. It gets a 24 dp
            // bottom gap, except after the last item.
            if (adapter.isFullWidth) {
                itemWidth = adapter.getCardWidth()
                binding.cardContainer.layoutParams.width = itemWidth.toInt()
                itemMarginBottom = if (position == adapter.items.size - 1) 0.0F else 24.0F
                itemMarginRight = 0.0F
            } else {
                // In a horizontal row, several cards are each 300 dp wide with a 24 dp right gap,
                // while a lone card takes getCardWidth instead.
                if (adapter.items.size > 1){
                    itemWidth = AppFlags.dpToPxSystem(300.0F)
                }else itemWidth = adapter.getCardWidth()
                binding.cardContainer.layoutParams.width = itemWidth.toInt()
                itemMarginRight = 24.0F
                itemMarginBottom = 0.0F
            }

            // New params replace the card's old ones, so the width set above is set again here
            // together with the margins, which are given in dp and converted.
            val params =
                LinearLayout.LayoutParams(itemWidth.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(
                0,
                0,
                AppFlags.dpToPx(activity, itemMarginRight).toInt(), AppFlags.dpToPx(activity, itemMarginBottom).toInt()
            )
            binding.cardContainer.layoutParams = params

            binding.tvTitle.text = courseItem.title

            // Stays 0 when the discount is null or unparseable, which hides the strike-through and
            // the "% off" text. The parse reads "." as the decimal sign, so "12.6" becomes 13 in "(13%
            // off)".
            var diffValue = 0.0
            try {
                if (courseItem.discount != null) {
                    diffValue = format.parse(courseItem.discount)!!.toDouble()
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            // Views are reused between items, so the texts and the strike-through flag from a
            // previous card are cleared before the price branches run.
            binding.tvMrp.text = ""
            binding.tvDiscount.text = ""
            binding.tvMrp.paintFlags = binding.tvMrp.paintFlags.and(Paint.STRIKE_THRU_TEXT_FLAG.inv())
            if (sessionUtility.showTaxLabel()) {
                binding.tvTaxLabel.visibility = View.VISIBLE
            } else binding.tvTaxLabel.visibility = View.GONE

            // When priceWithoutTax is present, that value is the shown price and the mrp is struck
            // through when there is a discount, but no percent text is shown. A price or mrp of
            // exactly "0" leaves the price blank.
            if (courseItem.priceWithoutTax != null) {
                if (courseItem.price != "0" && courseItem.mrp != "0") {
                    if (diffValue > 0) {
                        binding.tvPrice.text =
                            "" + currency + "" + courseItem.priceWithoutTax + "" + courseItem.priceEndingLabel
                        binding.tvMrp.text =
                            "" + currency + "" + courseItem.mrp + "" + courseItem.priceEndingLabel
                        binding.tvMrp.paintFlags =
                            binding.tvMrp.paintFlags.or(Paint.STRIKE_THRU_TEXT_FLAG)
                    } else {
                        binding.tvPrice.text =
                            "" + currency + "" + courseItem.priceWithoutTax + "" + courseItem.priceEndingLabel
                        binding.tvMrp.text = ""
                    }
                } else {
                    binding.tvPrice.text = ""
                    binding.tvPrice.paintFlags =
                        binding.tvPrice.paintFlags.and(Paint.STRIKE_THRU_TEXT_FLAG.inv())
                }
                binding.tvDiscount.text = ""
            } else {
                // Without priceWithoutTax, a discount shows the price, the struck mrp without its
                // ending label and the rounded percent, so a discount of "25" gives "(25% off)".
                // No discount shows the mrp as the price. The zero test compares strings, so only
                // "0" counts, and "0.00" still shows as priced.
                if (courseItem.price != "0" && courseItem.mrp != "0") {
                    if (diffValue > 0) {
                        binding.tvPrice.text =
                            "" + currency + "" + courseItem.price + "" + courseItem.priceEndingLabel
                        binding.tvMrp.text = "" + currency + "" + courseItem.mrp
                        binding.tvMrp.paintFlags =
                            binding.tvMrp.paintFlags.or(Paint.STRIKE_THRU_TEXT_FLAG)
                        binding.tvDiscount.text = "(" + Math.round(diffValue) + "% off)"
                    } else {
                        binding.tvPrice.text =
                            "" + currency + "" + courseItem.mrp + "" + courseItem.priceEndingLabel
                    }
                } else {
                    // Either price or mrp being "0" shows the localized free label.
                    binding.tvPrice.text =
                        activity.applicationLevel.getLocalizedString(R.string.free, "free")
                }
            }

            // The count is shown as a bare number and hidden when it is zero or negative.
            if (courseItem.userCount > 0) {
                binding.tvUserCount.visibility = View.VISIBLE
                binding.tvUserCount.text = courseItem.userCount.toString()
            } else binding.tvUserCount.visibility = View.GONE

            // Ratings need the courseRatings feature flag, reviews allowed on the item and at
            // least one rating.
            if (sessionUtility.isEnabled("courseRatings") && courseItem.isAllowReview && courseItem.totalRatings > 0) {
                binding.tvRating.visibility = View.VISIBLE
                binding.tvRating.text = courseItem.getRating().toFloat().toString()
            } else binding.tvRating.visibility = View.GONE

            // The listener keeps this bind's position and item, and it logs the position 1-based,
            // so the first card reports 1.
            binding.cardContainer.setOnClickListener {
                val jsonObject = JSONObject()

                with(Analytics2.AnalyticsKeys) {
                    jsonObject.put(
                        courseIdKey(),
                        courseItem.getBookId()
                    )
                    jsonObject.put(
                        hasVariantsKey(),
                        courseItem.productVariants.size > 1
                    )
                    jsonObject.put(
                        isPackageKey(),
                        courseItem.getCourseType().equals("package")
                    )
                    // For non-package items the value is null, and org.json's put with a null
                    // value removes the key instead of storing it.
                    jsonObject.put(
                        packageIdKey(),
                        if (courseItem.getCourseType().equals("package"))
                            courseItem.bookId
                        else null
                    )
                    jsonObject.put(
                        userIdKey(),
                        SessionUtility.getInstance(activity).getUserId()
                    )
                    jsonObject.put(
                        priceKey(),
                        courseItem.getPrice()
                    )
                    jsonObject.put(
                        positionKey(),
                        position + 1
                    )
                }

                Analytics2.logEvent(
                    if (SessionUtility.getInstance(activity).getBoolean("checkoutV2", false)) "course_card_tapped_checkout" else Analytics2.EventNames.courseCardTapped(),
                    jsonObject
                )

                val intent = AppUtils.getCourseDetailIntent(activity)
                intent.putExtra("COURSE_WEB_URL", courseItem.getWebUrlId())
                activity.startActivity(intent)
            }

            binding.tvCoursesCount.text = courseItem.coursesCountPackage.toString()

            // Two courses are previewed below, so the label counts the rest: a package of 5 shows
            // 3 more, and a package of 2 or fewer hides the label.
            if (courseItem.coursesCountPackage > 2) {
                binding.tvMoreCourses.visibility = View.VISIBLE
                binding.tvMoreCourses.text =
                    activity.applicationLevel.getLocalizedFormat(
                        R.string.more_courses,
                        "more_courses",
                        Integer.valueOf(courseItem.getCoursesCountPackage() - 2)
                    )

            } else {
                binding.tvMoreCourses.visibility = View.GONE
            }
            // getOrNull yields null for missing entries, so a shorter list still rebinds both
            // previews with empty values.
            try {
                val packages: List<CoursePackageItem?>? = courseItem.getCoursesPackage()
                val first: CoursePackageItem? = packages?.getOrNull(0)
                val imageLoader = ImageLoader
                imageLoader.loadImage(
                    binding.ivFirstCourse,
                    imageLoader.getCoverUrl(
                        first?.getId(),
                        first?.version,
                        first?.getDefaultCover()
                    )
                )
                binding.tvFirstCourseTitle.setText(first?.title)
                val second: CoursePackageItem? = courseItem.getCoursesPackage()?.getOrNull(1)
                imageLoader.loadImage(
                    binding.ivSecondCourse,
                    imageLoader.getCoverUrl(
                        second?.getId(),
                        second?.version,
                        second?.getDefaultCover()
                    )
                )
                binding.tvSecondCourseTitle.setText(second?.title)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


}
