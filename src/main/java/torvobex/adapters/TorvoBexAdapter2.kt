/*
 * Renders a home feed as one scrolling list of sections in a RecyclerView. The sections are a
 * store offers header, continue watching, live sessions, membership, categories, course rows,
 * package rows, a loading row and a footer. Each TorvoBexMain item picks its view holder through
 * FeedItemType. Several holders fetch their own data through CategoryDataLoader and cache the
 * result and the paging counters (SKIP, LIMIT, TOTAL_ITEMS, isDataListFetched) on that item, so a
 * rebind after recycling renders from the cache instead of requesting again. Holders report empty
 * or failed sections back to the adapter through hideItem and showItem, and analytics calls read
 * that hidden set.
 */
package torvobex.adapters

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.ColorFilter
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.bindings.CourseItemBinding
import app.bindings.FooterBinding
import app.bindings.GenericItemBinding
import app.bindings.LoadingBinding
import bindings.MembershipBinding
import bindings.StoreCarouselBinding
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import app.common.AppFlags
import common.AppUtils
import app.common.Analytics2
import app.common.BundleKeys.INSTANCE as BundleKeys
import app.common.CategoryDataLoader
import app.common.ImageLoader
import app.common.SessionUtility
import app.errors.ApiError
import app.fragments.MembershipPlanSheet
import app.fragments.StoreFragment
import app.requests.LiveSessionsRequest
import app.requests.SortOption
import com.galridex.reader.customviews.WrapContentLinearLayoutManager
import com.galridex.reader.entities.BookEntity
import com.galridex.reader.entities.MembershipModel
import com.galridex.reader.entities.StoreHomeEntity
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.home.torvobex.AllCategoryViewAllActivity
import com.galridex.reader.home.torvobex.TorvoBexCourseViewAllActivity
import com.galridex.reader.home.livesessions.ViewAllLiveSessionsActivity
import com.galridex.reader.models.TorvoBexMain
import com.galridex.reader.models.ContinueWatchingResponse
import com.galridex.reader.models.LiveSessionsListResponse
import com.galridex.reader.models.StoreOffersItem
import com.galridex.reader.models.SubFilterResponse
import com.spbmacademy.courses.R
import org.json.JSONObject
import kotlin.math.min

/**
 * Takes an optional StoreFragment that only the store carousel and category holders receive; the
 * carousel hands views back to it, so a null listener just skips those hand-offs.
 */
class TorvoBexAdapter2(private val activity: BaseActivity,
                      private val listener: StoreFragment?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list for the feed. It only grows, through submitList, so an index given to a holder
     * keeps pointing at the same TorvoBexMain.
     */
    val items: ArrayList<TorvoBexMain> = ArrayList()
    /**
     * Adapter positions whose section was collapsed as empty or failed; each key maps to true.
     * Because items is append-only, positions stay stable as keys. The map is passed to Analytics2
     * when building item parameters and tracking section views.
     */
    val hiddenPositions: HashMap<Int, Boolean> = HashMap()

    override fun getItemCount(): Int = items.size

    /**
     * Maps each item's dataType to a FeedItemType and returns its numeric code. onCreateViewHolder
     * and onBindViewHolder turn that code back into the same enum through fromCode, so both
     * methods must agree with this mapping for the casts below to hold.
     */
    override fun getItemViewType(position: Int): Int {
        return FeedItemType.fromValue(items[position].dataType).code
    }

    /**
     * The cast in each branch matches the holder that onCreateViewHolder builds for the same
     * FeedItemType. Loading and footer rows ignore the item. Any type not listed falls to the
     * placeholder, whose bind does nothing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (FeedItemType.fromCode(holder.itemViewType)) {
            FeedItemType.STORE_CAROUSEL -> (holder as StoreCarouselViewHolder).bind(items[position], position)
            FeedItemType.CONTINUE_WATCHING -> (holder as ContinueWatchingViewHolder).bind(items[position], position)
            FeedItemType.LIVE_SESSIONS -> (holder as LiveSessionsViewHolder).bind(items[position], position)
            FeedItemType.MEMBERSHIP -> (holder as MembershipViewHolder).bind(items[position], position)
            FeedItemType.CATEGORY -> (holder as CategoryViewHolder).bind(items[position], position)
            FeedItemType.COURSE -> (holder as CourseViewHolder).bind(items[position], position)
            FeedItemType.PACKAGE -> (holder as PackageViewHolder).bind(items[position], position)
            FeedItemType.LOADING -> (holder as LoadingViewHolder).setItemHeight()
            FeedItemType.FOOTER -> (holder as FooterViewHolder).bind()
            else -> (holder as PlaceholderViewHolder).bind(items[position], position)
        }
    }

    /**
     * Five section types (continue watching, live sessions, category, course, package) share the
     * CourseItemBinding layout and differ only in holder logic. Most holders also receive this
     * adapter so they can call hideItem and showItem and read items or hiddenPositions.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(activity)
        return when (FeedItemType.fromCode(viewType)) {
            FeedItemType.STORE_CAROUSEL -> StoreCarouselViewHolder(
                activity,
                listener,
                this,
                StoreCarouselBinding.inflate(inflater, parent, false)
            )
            FeedItemType.CONTINUE_WATCHING -> ContinueWatchingViewHolder(
                activity,
                this,
                CourseItemBinding.inflate(inflater, parent, false)
            )
            FeedItemType.LIVE_SESSIONS -> LiveSessionsViewHolder(
                activity,
                this,
                CourseItemBinding.inflate(inflater, parent, false)
            )
            FeedItemType.MEMBERSHIP -> MembershipViewHolder(
                activity,
                this,
                MembershipBinding.inflate(inflater, parent, false)
            )
            FeedItemType.CATEGORY -> CategoryViewHolder(
                activity,
                listener,
                this,
                CourseItemBinding.inflate(inflater, parent, false)
            )
            FeedItemType.COURSE -> CourseViewHolder(
                activity,
                this,
                CourseItemBinding.inflate(inflater, parent, false)
            )
            FeedItemType.PACKAGE -> PackageViewHolder(
                activity,
                this,
                CourseItemBinding.inflate(inflater, parent, false)
            )
            FeedItemType.LOADING -> LoadingViewHolder(
                activity,
                LoadingBinding.inflate(inflater, parent, false)
            )
            FeedItemType.FOOTER -> FooterViewHolder(
                activity,
                FooterBinding.inflate(inflater, parent, false)
            )
            else -> PlaceholderViewHolder(
                activity,
                this,
                GenericItemBinding.inflate(inflater, parent, false)
            )
        }
    }

    /**
     * Marks a section collapsed. Calling it twice for the same position is harmless, since the key
     * just maps to true again.
     */
    fun hideItem(position: Int) {
        hiddenPositions[position] = true
    }

    /**
     * Clears the collapsed mark. A position that was never hidden is left as is.
     */
    fun showItem(position: Int) {
        if (hiddenPositions.containsKey(position)) {
            hiddenPositions.remove(position)
        }
    }

    /**
     * Appends rather than replaces, then announces only the new range. For example, with 5 items
     * and 3 new ones the range starts at 5 with count 3, covering positions 5 to 7. An empty list
     * notifies a range of 0 items.
     */
    fun submitList(newGraphyList: MutableList<TorvoBexMain>) {
        val positionStart = items.size
        items.addAll(newGraphyList)
        notifyItemRangeInserted(positionStart, newGraphyList.size)
    }

    /**
     * Holder for feed types that onCreateViewHolder doesn't map to a specific section. It inflates
     * a generic layout and binds nothing into it.
     */
    class PlaceholderViewHolder(
        private val activity: BaseActivity,
        private val adapter: TorvoBexAdapter2,
        private val binding: GenericItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(torvoBexMain: TorvoBexMain, position: Int) {

        }

    }

    /**
     * Last row of the feed. It shows either an app promotion with a profile picture or a website
     * prompt, depending on stored promotion details.
     */
    class FooterViewHolder(
        private val activity: BaseActivity,
        private val binding: FooterBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * The branch is chosen by whether the session store holds a non-empty promotion string.
         * The follow button's label is set before branching, so it is the same in both layouts.
         */
        fun bind() {
            // Promotion details are stored as a JSON object string in the session store.
            val promotionDetails = SessionUtility.getInstance(activity).getString("graphy2Details")

            binding.followButton.text = activity.applicationLevel.getLocalizedString(R.string.follow_me_on_graphy, "follow_me_on_graphy")

            // The string is parsed with org.json. An invalid string, or one without a "referrer"
            // key, makes the parse or getString throw JSONException, and bind does not catch it.
            if (!promotionDetails.isNullOrEmpty()) {
                // Show app promotion section
                val appDetailsList = JSONObject(promotionDetails)
                val referrerUrl = appDetailsList.getString("referrer")
                // optString returns the given empty default when "profilepic" is absent, so
                // ImageLoader then gets an empty URL along with the default avatar drawable.
                val backendProfilePicUrl = appDetailsList.optString("profilepic", "")

                binding.imgProfilePic.visibility = View.VISIBLE
                ImageLoader.loadImage(binding.imgProfilePic, backendProfilePicUrl, R.drawable.default_avatar)

                binding.subtitleText.text = activity.applicationLevel.getLocalizedString(R.string.watch_my_streans_on_graphy_app, "watch_my_streans_on_graphy_app")

                // The referrer read above is captured by this listener and is added to the store
                // URL when the button is tapped.
                binding.followButton.setOnClickListener {
                    openAppStore(referrerUrl, this, it)
                }
            } else {
                // Show website section
                binding.subtitleText.text = activity.applicationLevel.getLocalizedString(R.string._100k_creators_trust_graphy_to_teach_online, "_100k_creators_trust_graphy_to_teach_online")
                // In the website layout the avatar is removed from layout, not just hidden, so it
                // takes no space.
                binding.imgProfilePic.visibility = View.GONE

                // Both the button and the subtitle text open the same fixed URL, through two
                // separate helpers.
                binding.followButton.setOnClickListener {
                    openWebsite(this, it)
                }

                binding.subtitleText.setOnClickListener {
                    openWebsiteFromButton(this, it)
                }
            }
        }
        /**
         * Opens the store listing through the market: scheme first. If no installed app handles
         * that scheme, startActivity throws ActivityNotFoundException and the same listing opens
         * as an https page instead. The fallback call is not wrapped, so it can still throw if
         * nothing handles the web intent. The referrer string is added to the query unencoded.
         */
        private fun openAppStore(referrerUrl: String, holder: FooterViewHolder, view: View) {
            try {
                holder.activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.example.app&referrer=$referrerUrl")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                holder.activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.example.app&referrer=$referrerUrl")
                    )
                )
            }
        }

        /**
         * Opens the fixed website address, with its campaign parameters, through AppFlags.openUrl.
         */
        private fun openWebsite(holder: FooterViewHolder, view: View) {
            AppFlags.openUrl(holder.activity, "https://www.platform.example?utm_campaign=examplecreator&utm_source=gc&utm_medium=home&utm_device=android")
        }

        private fun openWebsiteFromButton(holder: FooterViewHolder, view: View) {
            AppFlags.openUrl(holder.activity, "https://www.platform.example?utm_campaign=examplecreator&utm_source=gc&utm_medium=home&utm_device=android")
        }
    }

    /**
     * First feed row: the welcome header, the no-content subheading and an offers pager. It also
     * hands its binding and welcome text view to the StoreFragment so the fragment can update them
     * after binding.
     */
    class StoreCarouselViewHolder(
        private val activity: BaseActivity,
        private val listener: StoreFragment?,
        private val adapter: TorvoBexAdapter2,
        private val binding: StoreCarouselBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Each bind reassigns the fragment's references. If the holder is recycled and rebound,
         * the fragment then points at the views currently on screen.
         */
        fun bind(torvoBexMain: TorvoBexMain, position: Int) {
            val sessionUtility = SessionUtility.getInstance(activity)

            listener?.overlayBinding = binding
            AppFlags.setStoreSubHeading(
                sessionUtility,
                activity,
                binding.layoutNoContent.subHeading
            )

            // Must be assigned before updateWelcomeMessage below, so the fragment writes into this
            // holder's text view and not one from an older bind.
            listener?.welcomeText = binding.headerLayout.welcomeText

            listener?.updateWelcomeMessage()

            // The welcome text is shown only while offers are enabled in the session. Otherwise it
            // is GONE and takes no space.
            if (sessionUtility.isOffersEnabled) {
                binding.headerLayout.welcomeText.visibility = View.VISIBLE
            } else {
                binding.headerLayout.welcomeText.visibility = View.GONE
            }

            // Offers come from the session store through AppUtils. A null result is treated the
            // same as an empty list.
            val offersList: ArrayList<StoreOffersItem>? = AppUtils.getStoreOffers(SessionUtility.getInstance(activity))

            // With no offers, the whole offers block is collapsed and this position is recorded as
            // hidden in the adapter.
            if (offersList.isNullOrEmpty()) {
                binding.offersLayout.visibility = View.GONE
                adapter.hideItem(position)
            } else {
                binding.offersLayout.visibility = View.VISIBLE
                // The pager adapter uses the fragment's child fragment manager; with a null
                // listener it receives null.
                val pagerAdapter = OffersPagerAdapter(listener?.childFragmentManager, offersList)

                // Turning off clipToPadding lets a ViewPager draw neighbouring pages inside its
                // padding, so the edges of the adjacent offers stay visible.
                binding.storeOffersPager.run {
                    clipToPadding = false
                }

                // The pager height is derived from the screen width minus 52dp, so offer cards
                // scale with the device width.
                val screenWidth = AppFlags.getScreenWidth(activity)
                binding.storeOffersPager.layoutParams.height = AppFlags.getOffersPagerHeight(screenWidth - AppFlags.dpToPx(52f))

                // pageMargin adds a 12dp gap between pages. offscreenPageLimit 2 keeps two pages
                // on each side of the current one attached, so swiping doesn't rebuild them.
                binding.storeOffersPager.run {
                    pageMargin = AppFlags.dpToPx(12f)
                    setAdapter(pagerAdapter)
                    offscreenPageLimit = 2
                }

                binding.dotsIndicator.run {
                    setViewPager(binding.storeOffersPager)
                }

                // After the pager is fully set up, the block's final visibility depends on the
                // device. It is GONE unless AppUtils reports a tablet, in which case it is
                // VISIBLE.
                if (!AppUtils.isTablet(activity)) {
                    binding.offersLayout.visibility = View.GONE
                } else {
                    binding.offersLayout.visibility = View.VISIBLE
                }
            }
        }

    }

    /**
     * Row of lessons the user has started, with a horizontal list. It is collapsed until data
     * shows at least one entry.
     */
    class ContinueWatchingViewHolder(
        val activity: BaseActivity?,
        private val adapter: TorvoBexAdapter2,
        val binding: CourseItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * The section starts GONE and, further down, at zero height. It becomes visible only
         * through showView, once the cached or fetched response parses to a non-empty list.
         */
        fun bind(torvoBexMain: TorvoBexMain, position: Int) {
            binding.sectionContainer.visibility = View.GONE
            // The title is read before the null check because activity is nullable here. If
            // activity is null, bind returns with the section still collapsed.
            val title = activity?.applicationLevel?.getLocalizedString(R.string.your_courses_title_torvobex, "your_courses_title_torvobex")

            if (activity == null) {
                return
            }

            TitleViewHelper.bindTitle(
                activity,
                title,
                R.drawable.ic_courses_label,
                binding.titleLayout
            )

            // The loading placeholder is always hidden here, so this row shows no spinner while
            // fetching.
            binding.loadingLayout.root.visibility = View.GONE
            binding.titleLayout.titleBadge.visibility = View.VISIBLE
            binding.sectionContainer.layoutParams = TitleViewHelper.createMarginParams(activity, 0, 0)
            // The margin params from TitleViewHelper replace the old ones, so the zero height is
            // set on the new params and keeps the row collapsed until data arrives.
            binding.sectionContainer.layoutParams.height = 0


            binding.titleLayout.viewMoreIcon.visibility = View.GONE
            binding.viewAllButton.visibility = View.GONE

            val manager = WrapContentLinearLayoutManager(activity,
                RecyclerView.HORIZONTAL,
                false)

            // Uses the response cached on torvoBexMain if one exists. Without one, or with no data
            // in it, the list starts empty.
            val continueWatchingList = torvoBexMain.continueWatchingResponse?.data?.let {
                AppUtils.parseContinueWatchingResponse(it)
            } ?: ArrayList()

            // The lesson adapter is created on every bind and filled later by
            // fetchContinueWatching if no cached response existed.
            val continueWatchingAdapter = TorvoBexLessonAdapter(activity, continueWatchingList)

            binding.recyclerView.run {
                layoutManager = manager
                adapter = continueWatchingAdapter
            }

            // Nested scrolling is disabled so this inner horizontal list doesn't take part in the
            // outer feed's nested scrolling.
            binding.recyclerView.isNestedScrollingEnabled = false

            // A cached response decides the state at once: an empty parse collapses the row and
            // marks it hidden, a non-empty one shows it. Without a cache, the row stays collapsed
            // while the request runs.
            if (torvoBexMain.continueWatchingResponse != null) {
                if (continueWatchingList.isEmpty()) {
                    hideSection(position)
                } else {
                    showView(position)
                }
            } else {
                // Collapses the row and marks the position hidden before the fetch. showView later
                // removes the mark if data arrives.
                hideSection(position, false)
                fetchContinueWatching(torvoBexMain, continueWatchingAdapter, position)
            }

        }

        /**
         * Collapses the row by hiding it and setting its height to 0, and records the position in
         * hiddenPositions.
         */
        private fun hideSection(position: Int, shouldHide: Boolean = true) {
            binding.sectionContainer.visibility = View.GONE
            binding.sectionContainer.layoutParams.height = 0
            adapter.hideItem(position)
        }

        /**
         * Requests continue-watching data once and stores the response on the item, so the next
         * bind takes the cached branch in bind instead of fetching again.
         */
        private fun fetchContinueWatching(torvoBexMain: TorvoBexMain, continueWatchingAdapter: TorvoBexLessonAdapter, position: Int) {
            CategoryDataLoader.loadContinueWatching(object : CategoryDataLoader.ContinueWatchingCallback {
                override fun onSuccess(response: ContinueWatchingResponse) {
                    // A null activity returns before anything is cached, so the next bind fetches
                    // again.
                    if (activity == null) {
                        return
                    }
                    // The response is cached before the empty check, so even an empty result is
                    // not requested again on rebind.
                    torvoBexMain.continueWatchingResponse = response

                    val parsedList = AppUtils.parseContinueWatchingResponse(response.data)

                    // For an empty result only the height is reset. The position stays in
                    // hiddenPositions from the hideSection call made before the fetch.
                    if (parsedList.isNullOrEmpty()) {
                        binding.sectionContainer.layoutParams.height = 0
                        return
                    }
                    continueWatchingAdapter.submitList(ArrayList(parsedList))
                    showView(position)
                }

                // A failed request collapses the row and keeps it marked hidden. No response is
                // cached, so a later bind retries.
                override fun onError(error: ApiError?) {
                    hideSection(position)
                }
            })
        }

        /**
         * Reverses hideSection: the row is visible, sized to its content, and the position is
         * removed from hiddenPositions.
         */
        private fun showView(position: Int) {
            binding.sectionContainer.visibility = View.VISIBLE
            binding.sectionContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            adapter.showItem(position)
        }
    }

    /**
     * Row of all categories, shown as a horizontal list with a view-more icon that opens the full
     * category screen.
     */
    class CategoryViewHolder(
        private val activity: BaseActivity,
        private val listener: StoreFragment?,
        private val adapter: TorvoBexAdapter2,
        private val binding: CourseItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Visibility depends only on whether the item carries a categories list. This holder never
         * fetches and never touches hiddenPositions.
         */
        fun bind(torvoBexMain: TorvoBexMain, position: Int) {
            binding.recyclerView.visibility = View.VISIBLE
            binding.loadingLayout.root.visibility = View.GONE

            val categories = torvoBexMain.categories
            if (categories != null) {
                val manager =
                    WrapContentLinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
                // The categories are copied into a new ArrayList, so the category adapter holds
                // its own list rather than the item's.
                val categoryAdapter = TorvoBexCategoryAdapter(
                    activity,
                    ArrayList(categories),
                    torvoBexMain.cloudFrontDomain
                )

                TitleViewHelper.bindTitle(
                    activity,
                    activity.applicationLevel.getLocalizedString(R.string.all_categories_title_any_feed, "all_categories_title_any_feed"),
                    R.drawable.ic_torvobex_category,
                    binding.titleLayout
                )
                binding.titleLayout.viewMoreIcon.visibility = View.VISIBLE
                // The icon is made visible and wired on every bind with categories, unlike course
                // rows, which show it based on item count.
                binding.titleLayout.viewMoreIcon.setOnClickListener {
                    openAllCategories(this, it)
                }

                binding.recyclerView.run {
                    isNestedScrollingEnabled = false
                }

                // The margin params from TitleViewHelper replace the container's existing layout
                // params on each bind.
                binding.sectionContainer.layoutParams = TitleViewHelper.createMarginParams(activity, 0, 0)

                binding.recyclerView.run {
                    layoutManager = manager
                    adapter = categoryAdapter
                }

                binding.root.visibility = View.VISIBLE
            } else {
                // With no categories the whole item view is GONE. Its slot stays in the adapter
                // and is not recorded in hiddenPositions.
                binding.root.visibility = View.GONE
            }
        }

        companion object {
            /**
             * Logs the view-all-categories analytics event and then opens the all-categories
             * activity.
             */
            private fun openAllCategories(holder: CategoryViewHolder, view: View) {
                Analytics2.logEvent("view_all_categories")
                holder.activity.startActivity(
                    Intent(
                        holder.activity,
                        AllCategoryViewAllActivity::class.java
                    )
                )
            }
        }
    }

    /**
     * Row of courses for one store section. It pages through the section with offset and limit
     * requests stored on the TorvoBexMain item, and lays out vertically for the all-courses
     * sections and horizontally otherwise.
     */
    class CourseViewHolder(
        val activity: BaseActivity?,
        val adapter: TorvoBexAdapter2,
        val binding: CourseItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Bind order matters: the section flags and LIMIT are written to the item first, the views
         * and scroll listener are set up next, and only then does the cached-or-fetch decision at
         * the end run, because loadCourses needs courseAdapter already created.
         */
        fun bind(torvoBexMain: TorvoBexMain, position: Int) {
            val storeHomeEntity = torvoBexMain.storeHomeEntity

            binding.sectionContainer.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
            binding.loadingLayout.root.visibility = View.VISIBLE

            // Local to this bind and shared by the scroll listener and the request callbacks
            // through closure. It stops a second scroll-triggered page while one request is
            // running.
            var isFetching = false
            val title = torvoBexMain.storeHomeEntity?.title
            // True for every section other than CUSTOM_CURATED, including when storeHomeEntity is
            // null, because null compares unequal to CUSTOM_CURATED.
            val isPersonalized = torvoBexMain.storeHomeEntity?.storeSection != FeedSectionType.CUSTOM_CURATED
            // These flags are written to the shared item before the null-activity return, so they
            // are set even if nothing is drawn.
            torvoBexMain.isAllCoursesSection = torvoBexMain.storeHomeEntity?.storeSection == FeedSectionType.ALL_COURSES
            torvoBexMain.isAllLessCoursesSection = torvoBexMain.storeHomeEntity?.storeSection == FeedSectionType.ALL_COURSES_LESS_COURSE

            // The all-courses section always uses pages of 4. Other sections keep whatever LIMIT
            // the item already holds, unless loadCourses forces it.
            if (torvoBexMain.isAllCoursesSection) {
                torvoBexMain.LIMIT = 4
            }
            if (activity == null) {
                return
            }
            // Falls back to the generic courses icon when the section gives no titleIcon.
            val sTitleIcon = storeHomeEntity?.titleIcon ?: R.drawable.ic_courses_label

            TitleViewHelper.bindTitle(
                activity,
                title,
                sTitleIcon,
                binding.titleLayout
            )

            // The title badge is hidden only when the entity exists and is not curated. A null
            // entity shows the badge.
            if (storeHomeEntity != null && !storeHomeEntity.isGraphyCurated) {
                binding.titleLayout.titleBadge.visibility = View.GONE
            } else {
                binding.titleLayout.titleBadge.visibility = View.VISIBLE
            }

            binding.sectionContainer.layoutParams = TitleViewHelper.createMarginParams(activity, 0, 0)

            // The all-less-courses section drops its title and adds 35dp of top padding instead.
            // All other sections show the title.
            if (torvoBexMain.isAllLessCoursesSection) {
                binding.sectionContainer.setPadding(0, AppFlags.dpToPx(35f), 0, 0)
                binding.titleLayout.root.visibility = View.GONE
            } else {
                binding.titleLayout.root.visibility = View.VISIBLE
            }

            // The view-more icon is wired before being hidden, so triggerViewAll can still fire it
            // through callOnClick while it is GONE.
            binding.titleLayout.viewMoreIcon.setOnClickListener {
                openCourseSection(torvoBexMain, this, title, isPersonalized, position, storeHomeEntity, it)
            }

            // Hidden until refreshViewMore sees more than one item.
            binding.titleLayout.viewMoreIcon.visibility = View.GONE

            // Only the all-courses section gets the bottom view-all button. It reuses the icon's
            // click behaviour instead of its own intent.
            if (torvoBexMain.isAllCoursesSection) {
                binding.viewAllButton.text = activity.applicationLevel.getLocalizedString(R.string.view_all_btn, "view_all_btn")
                binding.viewAllButton.visibility = View.VISIBLE
                binding.viewAllButton.setOnClickListener {
                    triggerViewAll(this, it)
                }
            } else {
                binding.viewAllButton.visibility = View.GONE
            }

            // Nullable var because the success callback can swap in a new adapter when the section
            // has exactly one item.
            var courseAdapter: CourseListAdapter? = null

            // A var so the one-item case in onSuccess can replace it. Both all-courses variants
            // list vertically, other sections horizontally.
            var manager =
                WrapContentLinearLayoutManager(activity,
                        if (torvoBexMain.isAllCoursesSection || torvoBexMain.isAllLessCoursesSection) {
                            RecyclerView.VERTICAL
                            } else {
                            RecyclerView.HORIZONTAL
                        }, false)

            // Fetches the next page at offset SKIP with size LIMIT. SKIP only advances on success,
            // so a failed page can be requested again.
            fun loadCourses() {
                // Fetch data from API
                if (torvoBexMain.isAllCoursesSection || position == adapter.items.size - 1) {
                    // The page size is forced to 4 for the all-courses section and for the feed's
                    // last item. Any other section keeps the LIMIT already stored on torvoBexMain.
                    torvoBexMain.LIMIT = 4
                }

                // The filter map is built from the section entity and the current page window
                // before the duplicate check.
                val filterMap = CategoryDataLoader.buildSubFilterMap(torvoBexMain.storeHomeEntity, torvoBexMain.LIMIT, torvoBexMain.SKIP)

                // A page is requested at most once per SKIP value. lastSkip is set just below,
                // before the request, and SKIP only advances in onSuccess, so a second call for
                // the same offset while a request is in flight returns here without a request.
                // A failure resets lastSkip so the same offset can be requested again.
                if (torvoBexMain.lastSkip == torvoBexMain.SKIP) {
                    return
                }

                // Recorded before the request starts, which is what lets the check above reject
                // repeat calls while a request is running.
                torvoBexMain.lastSkip = torvoBexMain.SKIP

                // Adds the adapter's loading row while the request runs. Both callbacks remove it.
                courseAdapter?.addLoader()

                CategoryDataLoader.fetchSubFilters(filterMap, object : CategoryDataLoader.SubFilterCallback {
                    override fun onSuccess(response: SubFilterResponse) {
                        if (activity == null) {
                            return
                        }

                        // A null activity returns before the loader row is removed or SKIP
                        // advances.
                        courseAdapter?.removeLoader()

                        val parsedList = AppUtils.parseBooks(SessionUtility.getInstance(activity),
                            response.subHome?.data)

                        // Advances the window. For example, with LIMIT 4 the first success moves
                        // SKIP from 0 to 4, so the next loadCourses passes the lastSkip check (0
                        // is not 4) and asks for items 4 to 7.
                        torvoBexMain.SKIP += torvoBexMain.LIMIT
                        torvoBexMain.TOTAL_ITEMS = response.subHome?.total ?: 0

                        // With exactly one item in the whole section, the holder swaps in a layout
                        // manager built only from the context and a new adapter created with true
                        // as its third argument. The analytics label then reads "vertical".
                        if (torvoBexMain.TOTAL_ITEMS == 1) {
                            manager = WrapContentLinearLayoutManager(activity)
                            val analyticsProps = Analytics2.buildEventProperties("home_screen",
                                title,
                                isPersonalized,
                                Analytics2.buildItemParams(position, adapter.hiddenPositions),
                                "vertical"
                            )
                            courseAdapter = CourseListAdapter(activity,
                                storeHomeEntity?.itemList ?: ArrayList(),
                                true, eventProperties = analyticsProps)

                            binding.recyclerView.run {
                                layoutManager = manager
                                adapter = courseAdapter
                            }
                        }
                        // Adds the parsed page to whichever adapter is current, the original one
                        // or the one created for the single-item case.
                        courseAdapter?.addCourses(parsedList)

                        refreshViewMore(torvoBexMain, torvoBexMain.TOTAL_ITEMS)

                        // The server total decides visibility: fewer than 1 collapses the row and
                        // marks it hidden, otherwise it shows and the hidden mark is removed.
                        if (torvoBexMain.TOTAL_ITEMS < 1) {
                            hideSection(position)
                        } else {
                            showLoadedCourses(position)
                        }
                        isFetching = false
                    }

                    // Clearing isDataListFetched makes the next bind run a fresh load instead of
                    // rendering the stored totals.
                    override fun onError(error: ApiError?) {
                        torvoBexMain.isDataListFetched = false
                        // Moves lastSkip one page back. For example, with SKIP 4 and LIMIT 4 it
                        // becomes 0, no longer equal to SKIP, so offset 4 can be requested again.
                        torvoBexMain.lastSkip = torvoBexMain.SKIP - torvoBexMain.LIMIT
                        isFetching = false
                        courseAdapter?.removeLoader()
                        hideSection(position)
                    }
                })
            }

            // Analytics properties include the current hidden positions, so sections collapsed
            // before this bind affect the item parameters. The orientation label matches the
            // layout manager chosen above.
            val analyticsProps = Analytics2.buildEventProperties("home_screen",
                title,
                isPersonalized,
                Analytics2.buildItemParams(position, adapter.hiddenPositions),
                if (torvoBexMain.isAllCoursesSection || torvoBexMain.isAllLessCoursesSection) "vertical" else "horizontal"
            )

            // Loading for the first time
            courseAdapter = CourseListAdapter(activity,
                storeHomeEntity?.itemList ?: ArrayList(),
                torvoBexMain.isAllCoursesSection || torvoBexMain.isAllLessCoursesSection,
                eventProperties = analyticsProps)

            // This adapter must exist before loadCourses runs at the end of bind, since
            // loadCourses calls addLoader on it.
            binding.recyclerView.run {
                layoutManager = manager
                adapter = courseAdapter
            }

            // Clearing earlier listeners stops a recycled holder from keeping a listener tied to
            // the item it was bound to before.
            binding.recyclerView.run {
                isNestedScrollingEnabled = false
                clearOnScrollListeners()
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        // Only scrolling toward the end of a horizontal list gives dx > 0.
                        // Vertical sections never page from this listener.
                        if (dx > 0) {
                            if (isFetching) {
                                return
                            }

                            // Paging stops once the entity's itemList size reaches the server
                            // total in TOTAL_ITEMS.
                            val itemList = storeHomeEntity?.itemList?.size ?: 0

                            if (itemList >= torvoBexMain.TOTAL_ITEMS) {
                                return
                            }

                            // Set before loadCourses. Either the success callback resets it, or
                            // loadCourses returns early on the lastSkip check.
                            isFetching = true

                            loadCourses()
                        }
                    }
                })
            }

            // On rebind after a fetch, the stored total drives the view without a request. With
            // TOTAL_ITEMS at -1 neither branch runs, so the loading state set at the top of bind
            // stays on screen.
            if (torvoBexMain.isDataListFetched) {
                refreshViewMore(torvoBexMain, torvoBexMain.TOTAL_ITEMS)
                if (torvoBexMain.TOTAL_ITEMS > 0) {
                    showLoadedCourses(position)
                } else if (torvoBexMain.TOTAL_ITEMS != -1) {
                    hideSection(position, true)
                }
            } else {
                // Set before the request, so a rebind that happens before the response arrives
                // takes the cached branch instead of starting a second fetch.
                torvoBexMain.isDataListFetched = true
                loadCourses()
            }
        }

        /**
         * The view-more icon appears only for more than one item. For example, a total of 1 hides
         * it and 2 shows it. The choice is also stored in shouldShowViewMore on the item.
         */
        private fun refreshViewMore(torvoBexMain: TorvoBexMain, itemCount: Int) {
            if (itemCount > 1) {
                torvoBexMain.shouldShowViewMore = true
                binding.titleLayout.viewMoreIcon.visibility = View.VISIBLE
            } else {
                torvoBexMain.shouldShowViewMore = false
                binding.titleLayout.viewMoreIcon.visibility = View.GONE
            }
        }

        /**
         * Switches from the loading placeholder to the list, sizes the container to its content
         * and removes the position from hiddenPositions.
         */
        private fun showLoadedCourses(position: Int) {
            binding.recyclerView.visibility = View.VISIBLE
            binding.loadingLayout.root.visibility = View.GONE
            binding.sectionContainer.visibility = View.VISIBLE
            binding.sectionContainer.layoutParams.height  = ViewGroup.LayoutParams.WRAP_CONTENT
            adapter.showItem(position)
        }

        /**
         * Collapses the container to zero height and records the position as hidden, so analytics
         * item parameters skip over it.
         */
        private fun hideSection(position: Int, shouldHide: Boolean = true) {
            binding.sectionContainer.visibility = View.GONE
            binding.sectionContainer.layoutParams.height = 0
            adapter.hideItem(position)
        }

        companion object {
            /**
             * Picks the destination from the section flags. All-courses opens the all-category
             * screen, a live-sessions item does nothing, and any other section opens the course
             * view-all screen with its entity passed as an extra.
             */
            private fun openCourseSection(
                torvoBexMain: TorvoBexMain,
                holder: CourseViewHolder,
                title: String?,
                isPersonalize: Boolean,
                position: Int,
                storeHomeEntity: StoreHomeEntity?,
                view: View
            ) {
                val intent: Intent

                if (torvoBexMain.isAllCoursesSection) {
                    Analytics2.logEvent("view_all_courses")

                    intent = Intent(
                        holder.activity,
                        AllCategoryViewAllActivity::class.java
                    )
                } else if (torvoBexMain.isLiveSessionsSection) {
                    // Live-session items are handled by LiveSessionsViewHolder's own view-more
                    // icon, so this returns without starting anything.
                    return
                } else {
                    // Tracked with the section's server total and the adapter's current hidden
                    // positions.
                    Analytics2.trackSectionView(
                        title, isPersonalize, position, torvoBexMain.TOTAL_ITEMS,
                        "other_categories",
                        holder.adapter.hiddenPositions
                    )

                    intent = Intent(
                        holder.activity,
                        TorvoBexCourseViewAllActivity::class.java
                    )

                    intent.putExtra(BundleKeys.storeHomeEntity, storeHomeEntity)
                }

                // With a null activity the safe call starts nothing.
                holder.activity?.startActivity(intent)
            }

            /**
             * callOnClick runs the icon's attached click listener directly, so the view-all button
             * works even while the icon is GONE.
             */
            private fun triggerViewAll(holder: CourseViewHolder, view: View) {
                holder.binding.titleLayout.viewMoreIcon.callOnClick()
            }
        }
    }

    /**
     * Row of live sessions, fetched once as a fixed first page with no scroll paging, plus a
     * view-more icon that opens the full live-sessions screen.
     */
    class LiveSessionsViewHolder(
        val activity: BaseActivity?,
        private val adapter: TorvoBexAdapter2,
        val binding: CourseItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Uses the same cached-or-fetch pattern as course rows: isDataListFetched and TOTAL_ITEMS
         * on the item decide whether to request or just show or hide.
         */
        fun bind(torvoBexMain: TorvoBexMain, position: Int) {
            val storeHomeEntity = torvoBexMain.storeHomeEntity

            binding.sectionContainer.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
            binding.loadingLayout.root.visibility = View.VISIBLE

            // Set back to false in onSuccess, but no listener in this holder reads it.
            var isFetching = false
            val title = torvoBexMain.storeHomeEntity?.title
            // Marked before the null-activity return. openCourseSection checks this flag to ignore
            // such items.
            torvoBexMain.isLiveSessionsSection = true

            if (activity == null) {
                return
            }

            // Falls back to the live-session icon when the entity gives no titleIcon.
            val sTitleIcon = storeHomeEntity?.titleIcon ?: R.drawable.ic_live_session_white

            TitleViewHelper.bindTitle(
                activity,
                title,
                sTitleIcon,
                binding.titleLayout
            )

            binding.titleLayout.titleBadge.visibility = View.VISIBLE

            binding.sectionContainer.layoutParams = TitleViewHelper.createMarginParams(activity, 0, 0)

            binding.titleLayout.root.visibility = View.VISIBLE

            // The view-more icon is always shown for live sessions, and shouldShowViewMore is
            // forced true regardless of count.
            binding.titleLayout.viewMoreIcon.setOnClickListener {
                openLiveSessions(this, it)
            }

            binding.titleLayout.viewMoreIcon.visibility = View.VISIBLE
            torvoBexMain.shouldShowViewMore = true
            binding.viewAllButton.visibility = View.GONE

            // A var because the one-item case in onSuccess replaces it, just as in course rows.
            var manager = WrapContentLinearLayoutManager(
                activity,
                RecyclerView.HORIZONTAL,
                false
            )
            // Starts from the entity's liveSessionsList, or an empty list, and receives the
            // fetched sessions through addSessions.
            var liveSessionAdapter = LiveSessionAdapter(
                activity,
                storeHomeEntity?.liveSessionsList ?: ArrayList(),
                false,
                false,
                false
            )

            binding.recyclerView.run {
                layoutManager = manager
                adapter = liveSessionAdapter
            }

            binding.recyclerView.isNestedScrollingEnabled = false

            // Always requests offset 0 with up to 20 sessions sorted by startTime in descending
            // order. SKIP is not used, so repeated loads fetch the same page.
            fun loadLiveSessions() {
                val liveSessionsRequest = LiveSessionsRequest(
                    Any(),
                    0,
                    limit = 20,
                    sortOption = SortOption("startTime", "descend")
                )

                CategoryDataLoader.fetchLiveSessions(
                    SessionUtility.getInstance(activity),
                    liveSessionsRequest,
                    object : CategoryDataLoader.LiveSessionsCallback {
                        // A failure clears isDataListFetched so the next bind retries, and
                        // collapses the row with its position marked hidden.
                        override fun onError(error: ApiError?) {
                            torvoBexMain.isDataListFetched = false
                            liveSessionAdapter.removeLoader()
                            hideSection(position)
                        }

                        // Stores hasMore and the server total on the item. A null total counts as
                        // 0, which hides the row below.
                        override fun onSuccess(response: LiveSessionsListResponse) {
                            if (activity == null) {
                                return
                            }

                            liveSessionAdapter.removeLoader()

                            torvoBexMain.hasMore = (response.hasMore == true)
                            torvoBexMain.TOTAL_ITEMS = response.total ?: 0

                            // With exactly one session, a new layout manager built from the
                            // context alone and a new adapter over the entity list replace the
                            // ones set up in bind.
                            if (torvoBexMain.TOTAL_ITEMS == 1) {
                                manager = WrapContentLinearLayoutManager(activity)

                                liveSessionAdapter = LiveSessionAdapter(
                                    activity,
                                    storeHomeEntity?.liveSessionsList ?: ArrayList(),
                                    false,
                                    false,
                                    false
                                )

                                binding.recyclerView.run {
                                    layoutManager = manager
                                    adapter = liveSessionAdapter
                                }
                            }

                            // A null data list adds nothing, but visibility still follows the
                            // server total.
                            val courses = response.data

                            if (courses != null) {
                                liveSessionAdapter.addSessions(courses)
                            }

                            if (torvoBexMain.TOTAL_ITEMS < 1) {
                                hideSection(position)
                            } else {
                                showLoaded(position)
                            }

                            isFetching = false
                        }
                    }
                )
            }

            // On rebind, a positive stored total shows the row. A total of -1 leaves the loading
            // placeholder, and any other value collapses the row.
            if (torvoBexMain.isDataListFetched) {
                if (torvoBexMain.TOTAL_ITEMS > 0) {
                    showLoaded(position)
                } else if (torvoBexMain.TOTAL_ITEMS != -1) {
                    hideSection(position, true)
                }
            } else {
                torvoBexMain.isDataListFetched = true
                loadLiveSessions()
            }
        }

        /**
         * Shows the list in place of the loading placeholder and clears the hidden mark for this
         * position.
         */
        private fun showLoaded(position: Int) {
            binding.recyclerView.visibility = View.VISIBLE
            binding.loadingLayout.root.visibility = View.GONE
            binding.sectionContainer.visibility = View.VISIBLE
            binding.sectionContainer.layoutParams.height  = ViewGroup.LayoutParams.WRAP_CONTENT
            adapter.showItem(position)
        }

        /**
         * Collapses the row to zero height and marks it hidden in the adapter.
         */
        private fun hideSection(position: Int, shouldHide: Boolean = true) {
            binding.sectionContainer.visibility = View.GONE
            binding.sectionContainer.layoutParams.height = 0
            adapter.hideItem(position)
        }

        companion object {
            /**
             * Opens the full live-sessions screen. A null activity starts nothing.
             */
            private fun openLiveSessions(holder: LiveSessionsViewHolder, view: View) {
                holder.activity?.startActivity(
                    Intent(holder.activity, ViewAllLiveSessionsActivity::class.java)
                )
            }
        }
    }

    /**
     * Row of course packages. It pages through the section like course rows but keeps only
     * packages that bundle more than one course, and counts them separately in
     * TOTAL_ITEMS_PACKAGE.
     */
    class PackageViewHolder(
        val activity: BaseActivity?,
        private val adapter: TorvoBexAdapter2,
        private val binding: CourseItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Visibility and the view-more icon depend on TOTAL_ITEMS_PACKAGE, the count of kept
         * packages, while scroll paging stops on the server's TOTAL_ITEMS.
         */
        fun bind(torvoBexMain: TorvoBexMain, position: Int) {
            val storeHomeEntity = torvoBexMain.storeHomeEntity

            binding.sectionContainer.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
            binding.loadingLayout.root.visibility = View.VISIBLE

            var isFetching = false
            // Page size is reset to 25 on every bind, overriding any LIMIT stored on the item.
            torvoBexMain.LIMIT = 25

            val title = torvoBexMain.storeHomeEntity?.title
            // Kept local, unlike course rows, which store this flag on the item. It sets
            // orientation, the view-all button and the adapter mode.
            val isAllCoursesSection = torvoBexMain.storeHomeEntity?.storeSection == FeedSectionType.ALL_COURSES

            if (activity == null) {
                return
            }

            val sTitleIcon = storeHomeEntity?.titleIcon ?: R.drawable.ic_courses_label

            TitleViewHelper.bindTitle(
                activity,
                title,
                sTitleIcon,
                binding.titleLayout
            )

            if (storeHomeEntity != null && !storeHomeEntity.isGraphyCurated) {
                binding.titleLayout.titleBadge.visibility = View.GONE
            } else {
                binding.titleLayout.titleBadge.visibility = View.VISIBLE
            }

            binding.sectionContainer.layoutParams = TitleViewHelper.createMarginParams(activity, 0, 0)

            // The icon is shown and wired here, then setViewMoreVisible later hides it unless more
            // than one package was kept.
            binding.titleLayout.viewMoreIcon.setOnClickListener {
                openPackageSection(title, position, torvoBexMain, this, storeHomeEntity, it)
            }

            binding.titleLayout.viewMoreIcon.visibility = View.VISIBLE

            // The view-all button appears only for the all-courses section and fires the icon's
            // listener through triggerViewAll.
            binding.viewAllButton.visibility = if (isAllCoursesSection) View.VISIBLE else View.GONE

            binding.viewAllButton.setOnClickListener {
                triggerViewAll(this, it)
            }

            val manager = WrapContentLinearLayoutManager(
                activity,
                if (isAllCoursesSection) RecyclerView.VERTICAL else RecyclerView.HORIZONTAL,
                false
            )
            // The third argument passes the all-courses flag, matching the vertical orientation
            // chosen for that section.
            val packageAdapter = TorvoBexPackageItemAdapter(
                activity,
                storeHomeEntity?.itemList ?: ArrayList(),
                isAllCoursesSection
            )

            binding.recyclerView.run {
                layoutManager = manager
                adapter = packageAdapter
            }

            // Unlike loadCourses, there is no lastSkip check here. Only the isFetching check in
            // the scroll listener keeps pages from being requested twice.
            fun loadPackageList() {
                torvoBexMain.lastSkip = torvoBexMain.SKIP
                // The trailing true is an extra argument to buildSubFilterMap that loadCourses
                // does not pass.
                val filterMap = CategoryDataLoader.buildSubFilterMap(torvoBexMain.storeHomeEntity, torvoBexMain.LIMIT, torvoBexMain.SKIP, true)

                CategoryDataLoader.fetchSubFilters(filterMap, object : CategoryDataLoader.SubFilterCallback {
                    override fun onError(error: ApiError?) {
                        torvoBexMain.isDataListFetched = false
                        hideSection(position)
                    }

                    override fun onSuccess(response: SubFilterResponse) {
                        if (activity == null) {
                            return
                        }

                        // SKIP advances by the full page size whether or not items survive the
                        // filter below. For example, a 25-item page moves SKIP from 0 to 25.
                        torvoBexMain.SKIP += torvoBexMain.LIMIT
                        torvoBexMain.TOTAL_ITEMS = response.subHome?.total ?: 0

                        val parsedResponse = AppUtils.parseBooks(SessionUtility.getInstance(activity),
                            response.subHome?.data)
                        // A new list that receives only the items passing the filter below.
                        val parsedList: ArrayList<BookEntity> = ArrayList()

                        // Keep only packages that bundle more than one course
                        for (item in parsedResponse) {
                            // A package with 0 or 1 courses is dropped. For example, if 10 of 25
                            // returned items bundle two or more courses, only those 10 are
                            // appended.
                            if (item.coursesPackage.size > 1)
                                parsedList.add(item)
                        }

                        // Accumulates across pages, so after pages keeping 10 and then 4 items the
                        // count is 14.
                        torvoBexMain.TOTAL_ITEMS_PACKAGE += parsedList.size
                        packageAdapter.appendItems(parsedList)

                        // The view-more icon and the row's visibility follow the kept-package
                        // count, so a section whose packages all hold one course is collapsed even
                        // if the server total is positive.
                        setViewMoreVisible(torvoBexMain.TOTAL_ITEMS_PACKAGE)
                        if (torvoBexMain.TOTAL_ITEMS_PACKAGE < 1) {
                            hideSection(position)
                        } else {
                            showSection(position)
                        }
                        isFetching = false
                    }
                })
            }

            // Listeners from an earlier bind are cleared so a recycled holder pages only for its
            // current item.
            binding.recyclerView.run {
                isNestedScrollingEnabled = false
                clearOnScrollListeners()
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        if (dx > 0) {
                            if (isFetching) {
                                return
                            }

                            // The stop test compares the entity's itemList size against the server
                            // total, not against the kept-package count.
                            val itemList = storeHomeEntity?.itemList?.size ?: 0

                            if (itemList >= torvoBexMain.TOTAL_ITEMS) {
                                return
                            }

                            isFetching = true

                            loadPackageList()

                            Log.d("asdf", "Scrolled Right")
                        }
                    }
                })
            }

            // On rebind, stored counts decide the view. A positive package count shows the row.
            // Otherwise the row is collapsed unless TOTAL_ITEMS is -1, which leaves the loading
            // placeholder.
            if (torvoBexMain.isDataListFetched) {
                setViewMoreVisible(torvoBexMain.TOTAL_ITEMS_PACKAGE)
                if (torvoBexMain.TOTAL_ITEMS_PACKAGE > 0) {
                    showSection(position)
                } else if (torvoBexMain.TOTAL_ITEMS != -1) {
                    hideSection(position, true)
                }
            } else {
                torvoBexMain.isDataListFetched = true
                loadPackageList()
            }
        }

        /**
         * Replaces the placeholder with the list, sizes it to its content and removes the hidden
         * mark.
         */
        private fun showSection(position: Int) {
            binding.recyclerView.visibility = View.VISIBLE
            binding.loadingLayout.root.visibility = View.GONE
            binding.sectionContainer.visibility = View.VISIBLE
            binding.sectionContainer.layoutParams.height  = ViewGroup.LayoutParams.WRAP_CONTENT
            adapter.showItem(position)
        }

        private fun hideSection(position: Int, shouldHide: Boolean = true) {
            binding.sectionContainer.visibility = View.GONE
            binding.sectionContainer.layoutParams.height = 0
            adapter.hideItem(position)
        }

        /**
         * Shows the view-more icon only for more than one kept package. For example, 1 hides it
         * and 2 shows it.
         */
        private fun setViewMoreVisible(itemCount: Int) {
            val visibility = if (itemCount > 1) View.VISIBLE else View.GONE
            binding.titleLayout.viewMoreIcon.visibility = visibility
        }

        companion object {
            /**
             * Records a section-view event with the server total and current hidden positions,
             * then opens the course view-all screen flagged for packages.
             */
            private fun openPackageSection(
                title: String?,
                position: Int,
                torvoBexMain: TorvoBexMain,
                holder: PackageViewHolder,
                storeHomeEntity: StoreHomeEntity?,
                view: View
            ) {
                Analytics2.trackSectionView(
                    title, true, position, torvoBexMain.TOTAL_ITEMS,
                    "other_categories",
                    holder.adapter.hiddenPositions
                )

                val intent = Intent(
                    holder.activity,
                    TorvoBexCourseViewAllActivity::class.java
                )

                // Two extras are passed: the section entity and a packageViewAll flag set to true,
                // which distinguishes this from the course-row path.
                intent.putExtra(BundleKeys.storeHomeEntity, storeHomeEntity)
                intent.putExtra(BundleKeys.packageViewAll, true)
                holder.activity?.startActivity(intent)
            }

            /**
             * Fires the icon's listener through callOnClick, which works even when the icon is
             * GONE.
             */
            private fun triggerViewAll(holder: PackageViewHolder, view: View) {
                holder.binding.titleLayout.viewMoreIcon.callOnClick()
            }
        }
    }

    /**
     * Membership promotion card. It shows a "become a member" or "expired" message with the lowest
     * monthly price among the plans, from a membership model fetched once and cached on the item.
     */
    class MembershipViewHolder(
        private val activity: BaseActivity,
        private val adapter: TorvoBexAdapter2,
        private val binding: MembershipBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * The card starts at zero height and grows only once a membership model is cached or
         * fetched. The hidden-membership flag returns before any of that, leaving the card
         * collapsed with no click listener.
         */
        fun bind(torvoBexMain: TorvoBexMain, position: Int) {
            val sessionUtility = SessionUtility.getInstance(activity)
            // Null session info gives a null status, which later selects the "become a member"
            // texts. Any non-null status selects the expired texts.
            val sessionInfo = if (sessionUtility.sessionInfo != null) {
                sessionUtility.sessionInfo.status  
            } else {
                null
            }
            var membershipStatus = sessionInfo

            binding.membershipCard.layoutParams.height = 0

            // Tint the animation with the primary color
            val tintColor = ContextCompat.getColor(activity, R.color.colorPrimary70)
            // The "**" key path matches every layer of the Lottie animation, so the color filter
            // tints all of it.
            binding.animationView.addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                LottieValueCallback<ColorFilter>(SimpleColorFilter(tintColor))
            )

            if (sessionUtility.isMembershipHidden) {
                return
            }

            // The first response is cached on torvoBexMain, so a rebind renders from it without
            // another request.
            if (torvoBexMain.memberShipModel == null) {
                binding.membershipCard.layoutParams.height = 0
                // Only the height is changed while fetching. Visibility is set explicitly only in
                // the cached branch below.
                fetchMembership(torvoBexMain, this, membershipStatus)
            } else {
                binding.membershipCard.visibility = View.VISIBLE
                binding.membershipCard.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                // Use cached data instead of reloading
                updateMembershipText(torvoBexMain, membershipStatus, this)
            }

            // The click listener is attached in both branches, including while the card is still
            // at zero height waiting for the fetch.
            binding.membershipCard.setOnClickListener {
                openMembershipDialog(this, it)
            }
        }

        companion object {
            /**
             * Caches the model on the item before updating the text, so any later bind uses the
             * cached branch. On failure the card stays at zero height and nothing is cached, so
             * the next bind tries again.
             */
            private fun fetchMembership(
                torvoBexMain: TorvoBexMain,
                holder: MembershipViewHolder,
                membershipStatus: String?
            ) {
                CategoryDataLoader.fetchMembership(object : CategoryDataLoader.MembershipCallback {
                    override fun onSuccess(response: MembershipModel) {
                        torvoBexMain.memberShipModel = response
                        updateMembershipText(torvoBexMain, membershipStatus, holder)
                        holder.binding.membershipCard.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }

                    // Nothing is cached here, so memberShipModel stays null and a rebind requests
                    // again.
                    override fun onError(error: ApiError?) {
                        holder.binding.membershipCard.layoutParams.height = 0
                    }
                })
            }

            /**
             * Shows the plan sheet with the fragment's own tag as the transaction tag, then logs
             * that the dialog was shown.
             */
            private fun openMembershipDialog(holder: MembershipViewHolder, view: View) {
                MembershipPlanSheet.create("home_screen", null).apply {
                    show(
                        holder.activity.supportFragmentManager,
                        this.tag
                    )
                }
                Analytics2.trackMembershipDialogShown("home_screen")
            }
            /**
             * Updates the membership text using cached data
             */
            private fun updateMembershipText(
                torvoBexMain: TorvoBexMain,
                membershipStatus: String?,
                holder: MembershipViewHolder
            ) {
                // Format the starting price from cached data
                var formattedPrice = ""
                // With no cached model the block is skipped and formattedPrice stays empty, which
                // hides the price line.
                torvoBexMain.memberShipModel?.let { membershipModel ->
                    try {
                        // Each plan is the first subscription whose recur period contains the
                        // given word. Plans without a match stay null.
                        val yearlyPlan = membershipModel.subscriptions?.firstOrNull { it.subscriptionRecurPeriod?.contains("yearly") == true }
                        val quarterlyPlan = membershipModel.subscriptions?.firstOrNull { it.subscriptionRecurPeriod?.contains("quarterly") == true }
                        val monthlyPlan = membershipModel.subscriptions?.firstOrNull { it.subscriptionRecurPeriod?.contains("monthly") == true }

                        // Check if subscriptiondiscount amount is present or not. If not, set subscriptiondiscount = subscriptionAmount. We need to check it for all 3 subscription types
                        val monthlyDiscount = monthlyPlan?.subscriptionDiscountedAmount ?: monthlyPlan?.subscriptionAmount ?: 0
                        // A var because it ends up holding the chosen lowest monthly figure. The
                        // discounted amount is preferred, then the full amount, then 0.
                        var monthlyMonthlyPrice = monthlyDiscount.toDouble()
                        val yearlyDiscount = yearlyPlan?.subscriptionDiscountedAmount ?: yearlyPlan?.subscriptionAmount ?: 0
                        // Yearly prices are spread over 12 months. For example, 1200 gives 100.0
                        // per month.
                        val yearlyMonthlyPrice = yearlyDiscount.toDouble() / 12
                        val quarterlyDiscount = quarterlyPlan?.subscriptionDiscountedAmount ?: quarterlyPlan?.subscriptionAmount ?: 0
                        // Quarterly prices are spread over 3 months. For example, 330 gives 110.0
                        // per month.
                        var quarterlyMonthlyPrice = quarterlyDiscount.toDouble() / 3

                        // For valid subscription, pick least monthly price among all subscription types
                        if (AppFlags.isValidSubscription(yearlyPlan) && AppFlags.isValidSubscription(quarterlyPlan) && AppFlags.isValidSubscription(monthlyPlan)) {
                            // With all three plans valid, this two-step min gives the lowest of
                            // the three. With 100, 110 and 120 per month, the quarterly figure
                            // becomes min(110, 120) = 110, then the result is min(100, 110) = 100.
                            // When only the monthly plan is valid, no branch runs and its own
                            // price stays.
                            quarterlyMonthlyPrice = min(quarterlyMonthlyPrice, monthlyMonthlyPrice)
                            monthlyMonthlyPrice = min(yearlyMonthlyPrice, quarterlyMonthlyPrice)
                        } else if (AppFlags.isValidSubscription(yearlyPlan) && AppFlags.isValidSubscription(quarterlyPlan)) {
                            monthlyMonthlyPrice = min(yearlyMonthlyPrice, quarterlyMonthlyPrice)
                        } else if (AppFlags.isValidSubscription(yearlyPlan) && AppFlags.isValidSubscription(monthlyPlan)) {
                            monthlyMonthlyPrice = min(yearlyMonthlyPrice, monthlyMonthlyPrice)
                        } else if (AppFlags.isValidSubscription(quarterlyPlan) && AppFlags.isValidSubscription(monthlyPlan)) {
                            monthlyMonthlyPrice = min(quarterlyMonthlyPrice, monthlyMonthlyPrice)
                        } else if (AppFlags.isValidSubscription(yearlyPlan)) {
                            monthlyMonthlyPrice = yearlyMonthlyPrice
                        } else if (AppFlags.isValidSubscription(quarterlyPlan)) {
                            monthlyMonthlyPrice = quarterlyMonthlyPrice
                        }

                        // The currency symbol comes from the model's currency through AppFlags.
                        val currency = AppFlags.getCurrencySymbol(membershipModel.currency)
                        // String.format without a locale uses the default locale, so the decimal
                        // separator follows the device settings. For example, 100.0 becomes
                        // "100.00" after the symbol and a space. Any exception inside the block
                        // leaves formattedPrice empty.
                        formattedPrice = "$currency ${String.format("%.2f", monthlyMonthlyPrice)}"
                    } catch (e: Exception) {
                        // Keep formattedPrice as empty string if calculation fails
                    }
                }
                // A null status shows the model's title, or a localized fallback, with a "starting
                // at" price. Otherwise the expired title and subtitle are shown with a "renew at"
                // price. In both cases an empty price hides the price line.
                if (membershipStatus == null) {
                    holder.binding.titleText.text = torvoBexMain.memberShipModel?.title
                        ?: holder.activity.applicationLevel.getLocalizedString(R.string.become_a_member, "become_a_member")

                    holder.binding.subtitleText.text = holder.activity.applicationLevel.getLocalizedString(R.string.gain_access_to_membership, "gain_access_to_membership")
                    if (formattedPrice.isNotEmpty()) {
                        holder.binding.priceText.visibility = View.VISIBLE
                        holder.binding.priceText.text =
                            holder.activity.applicationLevel.getLocalizedFormat(R.string.starting_at_membership, "starting_at_membership", formattedPrice)
                    } else {
                        holder.binding.priceText.visibility = View.GONE
                    }
                } else {
                    holder.binding.titleText.text = holder.activity.applicationLevel.getLocalizedString(R.string.membership_expired_title, "membership_expired_title")
                    holder.binding.subtitleText.text = holder.activity.applicationLevel.getLocalizedString(R.string.membership_expired_subhead, "membership_expired_subhead")
                    if (formattedPrice.isNotEmpty()) {
                        holder.binding.priceText.visibility = View.VISIBLE
                        holder.binding.priceText.text =
                            holder.activity.applicationLevel.getLocalizedFormat(R.string.renew_at_membership, "renew_at_membership", formattedPrice)
                    } else {
                        holder.binding.priceText.visibility = View.GONE
                    }
                }
            }
        }

        /**
         * Exposes the private binding to callers outside the holder.
         */
        fun getBinding(): MembershipBinding = binding

    }

}
