/*
 * Shows BookEntity courses as RecyclerView cards, with an optional loading row at the end.
 * addCourses appends a page; addLoader appends a blank BookEntity and sets showLoader, so
 * getItemViewType treats the last position as the loader; removeLoader drops whatever entry is
 * last, so it must run before the next page is appended. CourseViewHolder.bind reads the adapter's
 * list, flags and session settings to size each card and fill its price, badge and count views;
 * once setFreeOnly switches hasFilters on, bind restyles the card as a compact row. Taps write
 * into the shared eventProperties, log analytics and open a web intent.
 */
package torvobex.adapters

import android.content.Intent
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import app.bindings.CourseItemBinding
import app.bindings.LoadingBinding

import app.common.AppFlags
import app.common.Analytics2
import app.common.AppUtils
import app.common.ImageLoader
import app.common.SessionUtility

import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.CourseTocActivity2
import com.galridex.reader.entities.BookEntity
import com.galridex.reader.home.activities.BaseActivity
import com.spbmacademy.courses.R

import text.StringUtils

import formatting.PercentFormatter

import java.text.NumberFormat
import java.text.ParseException
import java.util.Locale

import org.json.JSONObject

/**
 * courses is reassigned by clearCourses, and eventProperties is mutated on every analytics-logging
 * tap, so keys the caller put in stay and are overwritten per tap.
 */
class CourseListAdapter(
    private val activity: BaseActivity,
    var courses: ArrayList<BookEntity>,
    val isHorizontal: Boolean = false,
    val isExpanded: Boolean = false,
    val eventProperties: JSONObject
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val logTag = "TorvoBexCourseItemAdapter"
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private val loaderViewType = 0
    private val courseViewType = 1
    /**
     * While true, whichever entry sits at the last position is bound as the loading row.
     */
    private var showLoader = false

    val userSession = SessionUtility.getInstance(activity)

    private var appLevel = ApplicationLevel.getInstance()
    var appConfig: SessionUtility
    var currencySymbol: String

    private var hasFilters = false
    private var freeOnly = false

    init {
        appConfig = SessionUtility.getInstance(activity)

        // The Elvis fallback applies only when the session returns null, in which case the string
        // resource is used.
        currencySymbol = SessionUtility.getInstance(activity).currencySymbol
            ?: activity.resources.getString(R.string.currency_symbol)
    }

    /**
     * The flag is set before the insert so that when RecyclerView asks for the new row's type it
     * already gets loaderViewType; with 10 courses the blank entry lands at index 10 and
     * getItemViewType(10) returns 0.
     */
    fun addLoader() {
        showLoader = true
        val loadingItemList = arrayListOf(BookEntity())

        addCourses(loadingItemList)
    }

    /**
     * Screen width less 40dp converted to pixels; if dpToPx gives 120 for 40dp, a 1080px screen
     * yields 960.
     */
    fun getCardWidth(): Float {
        val itemWidth =
            (AppFlags.getScreenWidth(activity) - AppFlags.dpToPx(activity, 40f))
        return itemWidth
    }

    /**
     * Removes the last entry regardless of its type, so it must only be called while the
     * placeholder is last; on an empty list the index is -1 and the caught exception leaves the
     * list unchanged.
     */
    fun removeLoader() {
        showLoader = false
        val position: Int = courses.size - 1
        try {
            val item = courses[position]
            courses.removeAt(position)
            notifyItemRemoved(position)
        } catch (e: Exception) {

        }
    }

    fun clearCourses() {
        // A new list replaces the reference, so the ArrayList passed to the constructor keeps its
        // items.
        courses = arrayListOf()
        notifyDataSetChanged()
    }

    /**
     * No code in this class sets hasFilters back to false, so once this is called every later bind
     * and click uses the filter layout and routing.
     */
    fun setFreeOnly(value: Boolean) {
        hasFilters = true
        freeOnly = value
    }

    fun addCourses(newGraphyList: ArrayList<BookEntity>) {
        this.courses.addAll(newGraphyList)
        // Start index of the appended batch; 10 existing plus 5 new gives size 15, start 10, count
        // 5.
        val positionStart: Int = courses.size - newGraphyList.size
        notifyItemRangeInserted(positionStart, newGraphyList.size)
    }

    override fun getItemCount(): Int {
        return courses.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == courses.size - 1 && showLoader) {
            loaderViewType
        } else courseViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The casts hold because onCreateViewHolder creates the holder class that matches each
        // view type.
        if (holder.itemViewType == loaderViewType) {
            (holder as LoadingViewHolder).setItemHeight(isHorizontal, 135)
        } else {
            (holder as CourseViewHolder).bind(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(activity)

        return when (viewType) {
            loaderViewType -> {
                // Inflated against the parent for layout params but not attached, since
                // RecyclerView attaches the view itself.
                val binding = LoadingBinding.inflate(inflater, parent, false)
                LoadingViewHolder(activity, binding)
            }
            else -> {
                val binding = CourseItemBinding.inflate(inflater, parent, false)
                CourseViewHolder(activity, this, binding)
            }
        }
    }


    /**
     * Keeps the adapter so bind and the click handlers read its current list, flags, session and
     * eventProperties.
     */
    class CourseViewHolder(
        private val activity: BaseActivity,
        private val adapter: CourseListAdapter,
        private val binding: CourseItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(position: Int) {

            // Locale.US makes discount strings parse with a dot decimal separator whatever the
            // device locale, so "12.5" becomes 12.5.
            val decimalFormat = NumberFormat.getInstance(Locale.US)

            val sessionUtility = adapter.appConfig
            val currencySymbol = adapter.currencySymbol
            val item = adapter.courses[position]

            val cardWidth: Float
            val cardHeight: Float

            var leftPadding = 0f
            var bottomPadding = 0f

            binding.apply {

                // Three sizing cases: horizontal uses the near-full width with bottom spacing; a
                // vertical list of several courses uses a fixed 242dp scaled width; a single
                // course uses the near-full width; the latter two get a 24dp leftPadding.
                if (adapter.isHorizontal) {
                    cardWidth = adapter.getCardWidth()
                    cardHeight = AppFlags.getHeightForWidth(cardWidth)

                    cardLayout.layoutParams.width = cardWidth.toInt()
                    cover.layoutParams.height = cardHeight.toInt()

                    // With 5 courses and isExpanded false, position 4 gets 0 and positions 0 to 3
                    // get 40dp; filter mode then zeroes it for all.
                    bottomPadding = if (position == adapter.courses.size - 1 && !adapter.isExpanded) {
                        0f
                    } else {
                        40f
                    }

                    if (adapter.hasFilters) {
                        bottomPadding = 0f
                    }
                } else if (adapter.courses.size > 1) {
                    cardWidth = AppFlags.scaleDp(242f)
                    cardHeight = AppFlags.getHeightForWidth(cardWidth)

                    cardLayout.layoutParams.width = cardWidth.toInt()
                    cover.layoutParams.height = cardHeight.toInt()

                    leftPadding = 24f
                } else {
                    cardWidth = adapter.getCardWidth()
                    cardHeight = AppFlags.getHeightForWidth(cardWidth)

                    cardLayout.layoutParams.width = cardWidth.toInt()
                    cover.layoutParams.height = cardHeight.toInt()

                    leftPadding = 24f
                }

                // Fresh params replace the ones edited above, keeping the computed width with
                // wrap-content height; setMargins takes left, top, right, bottom, so leftPadding
                // becomes the right margin.
                val layoutParams = LinearLayout.LayoutParams(cardWidth.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

                layoutParams.setMargins(0,0, AppFlags.dpToPx(activity,leftPadding).toInt(),
                    AppFlags.dpToPx(activity,bottomPadding).toInt())
                cardLayout.layoutParams = layoutParams

                title.text = item.title

                // Stays 0.0 when the discount string is null or unparsable, which selects the
                // no-discount branches below.
                var discount = 0.0

                try {
                    val discountStr = item.discount
                    if (discountStr != null) {
                        discount = decimalFormat.parse(discountStr).toDouble()
                    }
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

                // Views are recycled, so text and the strike-through flag from a previously bound
                // item are cleared first; the flag is removed by AND with its inverse.
                priceText.text = ""
                mrpText.text = ""
                discountText.text = ""
                mrpText.paintFlags = mrpText.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                discountBadge.visibility = View.GONE

                // A non-null priceWithoutTax selects tax-exclusive display; only the exact strings
                // "0" for price or mrp show the free label, so "0.00" falls through to priced
                // display.
                if (item.priceWithoutTax != null) {
                    if (item.price == "0" || item.mrp == "0") {
                        priceText.text = activity.applicationLevel.getLocalizedString(R.string.free,"free")
                    }
                    else {
                        // With a discount and prices visible, the tax-exclusive price shows beside
                        // the struck-through mrp; otherwise mrp stays blank and priceText stays
                        // empty unless prices are visible.
                        if (discount > 0 && adapter.appConfig.isPriceVisible) {
                            priceText.text =
                                currencySymbol + item.priceWithoutTax + item.priceEndingLabel
                            mrpText.text = currencySymbol + item.mrp + item.priceEndingLabel
                            mrpText.paintFlags = mrpText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

                        } else {
                            if(adapter.appConfig.isPriceVisible){
                                priceText.text =
                                    currencySymbol + item.priceWithoutTax + item.priceEndingLabel
                            }
                            mrpText.text = ""
                        }

                        discountText.text = ""
                    }

                } else {
                    if (item.price == "0" || item.mrp == "0") {
                        priceText.text = activity.applicationLevel.getLocalizedString(R.string.free,"free")
                    }else if(discount > 0 && adapter.appConfig.isPriceVisible) {

                        // Here the struck mrp carries no priceEndingLabel, and the percent text
                        // needs discount of at least 1, so a discount of 0.5 shows both prices but
                        // no percent.
                        priceText.text = currencySymbol + item.price + item.priceEndingLabel
                        mrpText.text = currencySymbol + item.mrp
                        mrpText.paintFlags = mrpText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

                        if (discount >= 1) {
                            discountText.text =
                                PercentFormatter.format(discount) + activity.applicationLevel.getLocalizedString(R.string.percent_off_post,"percent_off_post")
                        }
                    }else if(adapter.appConfig.isPriceVisible){
                        // Without a discount the mrp is shown as the price.
                        priceText.text = currencySymbol + item.mrp + item.priceEndingLabel
                    }
                }

                // The membership check below can hide the free-trial row again.
                if (item.isFreeTrialAvailableForHome) {
                    freeTrialText.text = activity.applicationLevel.getLocalizedString(R.string.free_trial_available_feed,"free_trial_available_feed")
                    freeTrialLayout.visibility = View.VISIBLE
                } else {
                    freeTrialLayout.visibility = View.GONE
                }

                membershipText.text = activity.applicationLevel.getLocalizedString(R.string.included_in_membership,"included_in_membership")

                // Both alternatives require isAvailableForMembership; either an active membership
                // or a membership subscription then shows the badge and hides the free trial.
                if ((item.isAvailableForMembership && adapter.userSession.hasActiveMembership())
                    || item.isAvailableForMembership && adapter.userSession.hasMembershipSubscription()) {
                    membershipBadge.visibility = View.VISIBLE
                    freeTrialLayout.visibility = View.GONE
                } else {
                    membershipBadge.visibility = View.GONE
                }

                if (item.userCount > 0) {
                    userCount.visibility = View.VISIBLE
                    userCount.text = AppFlags.formatCount(item.userCount.toFloat())
                } else {
                    userCount.visibility = View.GONE
                }

                // Needs the "courseRatings" feature, reviews allowed and at least one rating; the
                // value passes through Float, so a whole rating displays as e.g. 4.0.
                if (sessionUtility.isFeatureEnabled("courseRatings")
                    && item.isAllowReview && item.totalRatings > 0
                ) {
                    rating.visibility = View.VISIBLE
                    rating.text = item.rating.toFloat().toString()
                } else {
                    rating.visibility = View.GONE
                }

                flexiblePricing.text = activity.applicationLevel.getLocalizedString(R.string.flexible_pricing_plans,"flexible_pricing_plans")
                // Null or empty publisher hides the line.
                if (item.publisher.isNullOrEmpty()) {
                    publisher.text = ""
                    publisher.visibility = View.GONE
                } else {
                    publisher.text =
                        activity.applicationLevel.getLocalizedString(R.string.by_text, "by_text") + " " + item.publisher
                    publisher.visibility = View.VISIBLE
                }
                if (item.isProductVariant && adapter.appConfig.isPriceVisible) {
                    flexiblePricing.visibility = View.VISIBLE
                } else {
                    flexiblePricing.visibility = View.GONE
                }

                ImageLoader.loadImage(thumbnail, item.thumbnailUrl)

                // Listener captures the item and the position at bind time; onCourseClick reports
                // that position 1-based.
                cardLayout.setOnClickListener { view: View? ->
                    onCourseClick(
                        this@CourseViewHolder,
                        item,
                        position,
                        view
                    )
                }


                // Case-insensitive match on "package" shows the package's course count.
                if (StringUtils.equalsIgnoreCase(item.courseType, "package", true)) {
                    courseCount.text =
                        activity.applicationLevel.getLocalizedFormat(R.string.course_count, "course_count", item.coursesCountPackage)
                    courseCount.visibility = View.VISIBLE
                } else {
                    courseCount.visibility = View.GONE
                }

                // Runs last so it overrides visibility set above, hiding extra badges and price
                // detail and showing a divider under every row but the last.
                if(adapter.hasFilters) {
                    flexiblePricing.visibility = View.GONE
                    rating.visibility = View.GONE
                    userCount.visibility = View.GONE
                    membershipBadge.visibility = View.GONE
                    freeTrialLayout.visibility = View.GONE
                    mrpText.visibility = View.GONE
                    discountText.visibility = View.GONE
                    discountBadge.visibility = View.GONE

                    if(position == adapter.courses.size - 1) {
                        divider.visibility = View.GONE
                    }else{
                        divider.visibility = View.VISIBLE
                    }

                    cardLayout.setBackgroundColor(activity.getColor(R.color.colorNeutral99))
                    cardBackground.setBackgroundColor(activity.getColor(R.color.colorNeutral99))

                    if(adapter.hasFilters && item.isSample){
                        previewLabel.text = activity.applicationLevel.getLocalizedString(R.string.preview,"preview")
                        previewLabel.visibility = View.VISIBLE
                        // Preview link appears only for sample items.
                        previewLabel.setOnClickListener { view: View? -> onPreviewClick(this@CourseViewHolder, item, view) }
                    }else{
                        previewLabel.visibility = View.GONE
                    }
                }
            }
        }

        /**
         * Filtered adapters send courses that are free-only or available on Android straight to
         * the web view flagged as a package, logging nothing; every other tap records analytics
         * first and opens the web view with only the URL.
         */
        private fun onCourseClick(
            holder: CourseViewHolder,
            courseItem: BookEntity,
            position: Int,
            view: View?
        ) {
            val intent: Intent
            if (holder.adapter.hasFilters && (holder.adapter.freeOnly || courseItem.isAvailableOnAndroid)) {
                intent = AppUtils.getWebIntent(holder.activity)
                intent.putExtra("COURSE_WEB_URL", courseItem.webUrlId)
                intent.putExtra("ITEM_TYPE", courseItem.productType)
                intent.putExtra("IS_PACKAGE_COURSE", true)

            }else{

                holder.adapter.eventProperties.put(Analytics2.AnalyticsKeys.courseId, courseItem.bookId)

                if (courseItem.productVariants != null) {
                    holder.adapter.eventProperties.put(
                        Analytics2.AnalyticsKeys.hasVariants, courseItem.productVariants!!.size > 1
                    )
                } else {
                    holder.adapter.eventProperties.put(Analytics2.AnalyticsKeys.hasVariants, false)
                }
                // Unlike bind's check, this package match is case-sensitive.
                holder.adapter.eventProperties.put(
                    Analytics2.AnalyticsKeys.isPackage, courseItem.courseType.equals("package")
                )

                // For non-packages the value is null, and org.json's put with null removes any
                // packageId left from an earlier tap.
                holder.adapter.eventProperties.put(
                    Analytics2.AnalyticsKeys.packageId,
                    if (courseItem.courseType.equals("package")) courseItem.bookId else null
                )


                holder.adapter.eventProperties.put(
                    Analytics2.AnalyticsKeys.userId,
                    SessionUtility.getInstance(holder.activity).userId
                )

                holder.adapter.eventProperties.put(Analytics2.AnalyticsKeys.price, courseItem.price)
                holder.adapter.eventProperties.put(Analytics2.AnalyticsKeys.position, position + 1)

                // The session's "checkoutV2" boolean, default false, picks which event name is
                // logged with the same properties.
                if(SessionUtility.getInstance(holder.activity).getBoolean("checkoutV2",false)){
                    Analytics2.logEvent(
                        "course_card_tapped_checkout",
                        holder.adapter.eventProperties
                    )
                }else{
                    Analytics2.logEvent(
                        Analytics2.AnalyticsProvider.courseCardTapped,
                        holder.adapter.eventProperties
                    )
                }



                intent = AppUtils.getWebIntent(holder.activity)
                intent.putExtra("COURSE_WEB_URL", courseItem.webUrlId)
            }

            holder.activity.startActivity(intent)
        }

        /**
         * Opens the course contents screen in sample mode, passing the sample sections and
         * contents JSON from the entity.
         */
        private fun onPreviewClick(
            holder: CourseViewHolder,
            courseItem: BookEntity,
            view: View?
        ) {

            val intent = Intent(holder.activity, CourseTocActivity2::class.java)
            intent.putExtra("IS_DOWNLOADED", false)
            intent.putExtra("TITLE", courseItem.title)
            intent.putExtra("COURSE_ID", courseItem.bookId)
            intent.putExtra("COURSE_TYPE", courseItem.courseType)
            intent.putExtra("IS_SAMPLE", true)
            intent.putExtra("SAMPLE_SECTIONS", courseItem.sampleSectionJsonArray)
            intent.putExtra("COURSE_TOC_ITEMS", courseItem.courseTocItemsJsonArray)

            holder.activity.startActivity(intent)
        }
    }
}
