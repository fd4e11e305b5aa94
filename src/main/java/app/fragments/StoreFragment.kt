/*
 * A store home screen that builds a vertical feed of sections and shows a membership renewal
 * banner, a cart badge and course search suggestions. onViewCreated wires the listeners and search
 * first. When the network is up it then shows the banner, submits a local first set of feed items
 * and requests the home feed from the server, whose callback submits more lists to the same
 * adapter. Offline it shows a guest welcome panel instead. The session object user, the feed
 * adapter and the search adapter are set in onViewCreated, populateFeed and setupSearch, and later
 * calls read them through safe calls. Typing sends a suggestion request on each change, and
 * picking a suggestion loads StoreItemsFragment into a child container.
 */
package app.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import databinding.FragmentStoreBinding
import databinding.StoreOverlayBinding
import app.common.AppFlags
import utils.AppUtils
import app.common.Analytics2
import app.common.CategoryDataLoader
import app.common.SessionUtility
import app.dialogs.StoreItemsFragment
import app.errors.ApiClientProvider
import app.errors.ApiError
import app.errors.ReaderApiService
import torvobex.adapters.TorvoBexAdapter2
import torvobex.adapters.FeedItemType
import torvobex.adapters.FeedSectionType
import com.galridex.reader.activity.NotificationActivity
import com.galridex.reader.activity.SearchActivity
import com.galridex.reader.customviews.WrapContentLinearLayoutManager
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.models.TorvoBexMain
import com.galridex.reader.models.HomeFeedResponse
import com.spbmacademy.courses.R
import collections.ListUtils
import org.json.JSONObject
import java.text.SimpleDateFormat
import app.search.SearchSuggestionsResponse
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as ApiResponse

class StoreFragment : BaseFragment() {
    /**
     * Assigned in onCreateView; any access before that throws, because the property is lateinit.
     */
    lateinit var binding: FragmentStoreBinding
    var overlayBinding: StoreOverlayBinding? = null

    private var homeActivity: HomeActivity? = null
    private var user: SessionUtility? = null
    var welcomeText: TextView? = null

    /**
     * Assigned only in populateFeed, so the later submits in loadHomeFeed and buildFeedSections do
     * nothing while it is still null.
     */
    var feedAdapter: TorvoBexAdapter2? = null
        private set

    private var layoutManager: WrapContentLinearLayoutManager? = null
    private var searchAdapter: ArrayAdapter<String>? = null
    private var membershipActive = false
    private val tag = "StoreFragment"

    companion object Factory {
        fun create(): StoreFragment = StoreFragment()
    }

    /**
     * Builds the first feed locally. The carousel always comes first, then continue watching for
     * logged-in users, live sessions when the UI flag is on, and membership when both membership
     * checks pass. For example, a logged-in user with the flag off and membership on gets three
     * items: carousel, continue watching, membership.
     */
    private fun populateFeed() {
        // Returns before building anything if the fragment is not attached to an activity.
        val ctx = activity ?: return
        val list = mutableListOf<TorvoBexMain>()

        list.add(
            TorvoBexMain(
                item_type = FeedItemType.STORE_CAROUSEL.value
            )
        )

        membershipActive = user?.isLoggedIn() ?: false
        if (membershipActive) {
            list.add(
                TorvoBexMain(
                    item_type = FeedItemType.CONTINUE_WATCHING.value
                )
            )
        }

        // Reads the "leftSidebar" flag under "UIConfig" and treats a missing value as false.
        if (mSessionUtility.getUiConfigFlag("UIConfig", "leftSidebar", false)) {
            val entity = CategoryDataLoader.createStoreEntity(
                title = mApp.getLocalizedString(R.string.live_sessions, "live_sessions"),
                marginTop = 40,
                icon = R.drawable.ic_live_sessions,
                storeSection = FeedSectionType.LIVE_SESSIONS
            )
            list.add(
                TorvoBexMain(
                    item_type = FeedItemType.LIVE_SESSIONS.value,
                    listEntity = entity
                )
            )
        }

        val isMembershipPlatform = user?.isMembershipPlatform() ?: false
        if (isMembershipPlatform && mSessionUtility.isMembershipEnabled()) {
            list.add(
                TorvoBexMain(
                    item_type = FeedItemType.MEMBERSHIP.value
                )
            )
        }

        // Each call creates a fresh layout manager and adapter and attaches them to the
        // RecyclerView before the list is submitted.
        layoutManager = WrapContentLinearLayoutManager(ctx)
        // The host activity is cast to BaseActivity, and the cast throws if it is any other type.
        feedAdapter = TorvoBexAdapter2(requireActivity() as BaseActivity, this)
        binding.rvStoreFeed.apply {
            layoutManager = this@StoreFragment.layoutManager
            // Removing the item animator means changes to the list are not animated.
            itemAnimator = null
            adapter = feedAdapter
        }
        // feedAdapter was assigned just above, so this non-null assertion cannot fail here.
        feedAdapter!!.submitList(list)
    }

    /**
     * Decides whether the renewal banner is hidden, left alone or shown, and in which colour, from
     * membership flags and the stored payment JSON.
     */
    private fun updateMembershipBanner() {
        if (activity == null) return

        val isPlatformMember = user?.isMembershipPlatform() ?: false
        val isStudentRole = user?.getUserField("role").equals("student")
        val subStatus = user?.getMembershipField("membershipSubscriptionStatus")
        // True only when a status exists and is neither "active" nor "new_subscription_paused";
        // for example, "cancelled" makes this true and the banner is hidden.
        val isBillingOther = !subStatus.isNullOrEmpty() && subStatus != "active" && subStatus != "new_subscription_paused"

        // Hides the banner when membership is disabled, when the billing status is some other
        // value, or for a non-student member on a membership platform. A student on such a
        // platform goes on to the checks below.
        if ((isPlatformMember && mSessionUtility.isMembershipEnabled() && !isStudentRole) ||
            isBillingOther || !mSessionUtility.isMembershipEnabled()) {
            binding.membershipBanner.visibility = View.GONE
            return
        }

        // Without an active membership or a plan, the method returns and leaves the banner's
        // visibility as it was.
        if (user?.hasActiveMembership() != true || user?.getMembershipPlan() == null) return
        // The org.json constructor throws on a malformed string, and getString below throws if
        // "nextBillingDate" is missing.
        val payment = JSONObject(mSessionUtility.getPaymentDetails())
        if (!payment.has("membership")) return

        val membership = payment.getJSONObject("membership")
        val planType = if (membership.has("planType")) membership.getString("planType") else ""
        val nextBill = membership.getString("nextBillingDate")
        // minutes left until the next billing date
        val minutesLeft = AppUtils.getMinutesUntil(nextBill, SimpleDateFormat("yyyy-MM-dd"))
        // Integer division by the 1440 minutes in a day truncates, so 5000 minutes gives 3 days.
        val daysLeft = minutesLeft / 1440

        val bgRed = "#FA4D56"
        val bgYellow = "#F1C21B"
        val bgColor: String
        val expiredMsg: String
        val useWhiteText: Boolean

        // The branches are checked in order. A negative value means expired and shows red. Under
        // one day means expiring today and shows yellow. daysLeft of 7 or less, meaning under
        // 11520 minutes, shows yellow with the day count. Anything later hides the banner. For
        // example, 11519 minutes gives daysLeft 7, so the message is formatted with 7.
        when {
            minutesLeft < 0 -> {
                expiredMsg = mApp.getLocalizedString(R.string.membership_expired_message, "membership_expired_message")
                bgColor = bgRed
                useWhiteText = true
            }
            minutesLeft < 1440 -> {
                expiredMsg = mApp.getLocalizedString(R.string.membership_expiring_today, "membership_expiring_today")
                bgColor = bgYellow
                useWhiteText = false
            }
            daysLeft <= 7 -> {
                expiredMsg = mApp.getLocalizedFormat(R.string.membership_expiring, "membership_expiring", daysLeft)
                bgColor = bgYellow
                useWhiteText = false
            }
            else -> {
                binding.membershipBanner.visibility = View.GONE
                return
            }
        }

        binding.tvMembershipMessage.text = expiredMsg
        binding.btnRenew.text = mApp.getLocalizedString(R.string.renew, "renew")
        // Only the red case sets a white text colour; the yellow cases keep the view's existing
        // colour.
        if (useWhiteText) {
            binding.tvMembershipMessage.setTextColor(Color.parseColor("#ffffff"))
        }
        binding.membershipBanner.setBackgroundColor(Color.parseColor(bgColor))
        binding.membershipBanner.visibility = View.VISIBLE
        // planType is an empty string when the membership JSON has no "planType"; it is passed to
        // the plan sheet along with the "home_screen" source.
        binding.btnRenew.setOnClickListener {
            val sheet = MembershipPlanSheet.create("home_screen", planType)
            sheet.show(requireActivity().supportFragmentManager, sheet.tag)
            Analytics2.trackRenewClicked("home_screen")
        }
    }

    /**
     * Opens the store items screen in course search mode with the chosen suggestion as the query,
     * replacing whatever is in frame_container. It then empties the suggestion list.
     */
    private fun onSearchItemClick(p: AdapterView<*>, v: View?, pos: Int, id: Long) {
        showSearchKeyboard()
        val storeItems = StoreItemsFragment()
        storeItems.arguments = Bundle().also {
            it.putString("ITEM_TYPE", "courses")
            it.putBoolean("IS_SEARCH", true)
            it.putString("SEARCH_QUERY", searchAdapter?.getItem(pos).toString())
        }
        childFragmentManager.beginTransaction().replace(R.id.frame_container, storeItems).commit()
        searchAdapter?.clear()
    }

    /**
     * The badge is shown with the count only when the count is above zero; zero or a negative
     * count hides it.
     */
    private fun updateCartCount() {
        val cartCount = mSessionUtility.getCartCount()
        binding.tvCartCount.visibility = View.GONE
        if (cartCount > 0) {
            binding.tvCartCount.visibility = View.VISIBLE
            binding.tvCartCount.text = java.lang.String.format("%d", cartCount)
        } else {
            binding.tvCartCount.visibility = View.GONE
        }
    }

    private fun setClickListeners() {
        binding.ivMenu.setOnClickListener {
            openDrawer()
        }
        binding.ivSearch.setOnClickListener {
            openSearch()
        }
        binding.ivClearSearch.setOnClickListener {
            clearSearch()
        }
        binding.ivNotification.setOnClickListener {
            onNotificationClick()
        }
    }

    private fun openDrawer() {
        homeActivity?.binding?.drawerLayout?.openDrawer(3)
    }

    private fun openSearch() {
        startActivity(Intent(requireActivity(), SearchActivity::class.java))
    }

    /**
     * Resets the search UI: it empties the text, shows the toolbar icons again, hides the search
     * container and dismisses the keyboard. The setText("") call also fires the text watcher from
     * setupSearch, which sends a search request for an empty query.
     */
    private fun clearSearch() {
        binding.actvSearch.setText("")
        binding.ivNotification.visibility = View.VISIBLE
        binding.ivSearch.visibility = View.VISIBLE
        binding.ivMenu.visibility = View.VISIBLE
        binding.searchContainer.visibility = View.GONE
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(binding.actvSearch.windowToken, 0)
    }

    /**
     * A guest gets a login prompt and nothing more; only when no prompt is shown does the
     * notifications screen open.
     */
    private fun onNotificationClick() {
        val shown = AppFlags.showLoginPromptIfGuest(
            requireActivity(), "STORE",
            mApp.getLocalizedString(R.string.login_notification_alert, "login_notification_alert")
        )
        if (shown) return
        startActivity(Intent(requireActivity(), NotificationActivity::class.java))
    }

    /**
     * Builds the course sections. With enough courses it adds six sections in a fixed order: free,
     * popular, newly added, top rated, packages and all courses. Otherwise it adds a single
     * all-courses section that uses a different section type. A footer item follows when the
     * powered-by setting is on, and the whole list is passed to the adapter.
     */
    fun buildFeedSections(hasEnoughCourses: Boolean) {
        val sections = mutableListOf<TorvoBexMain>()

        if (hasEnoughCourses) {
            sections.add(
                TorvoBexMain(
                    item_type = FeedItemType.COURSE.value,
                    listEntity = CategoryDataLoader.createStoreEntity(
                        title = mApp.getLocalizedString(R.string.available_free_title_torvobex, "available_free_title_torvobex"),
                        marginTop = 40, sortBy = "freeOnSignup",
                        icon = R.drawable.ic_torvobex_available_free,
                        storeSection = FeedSectionType.AVAILABLE_FREE
                    )
                )
            )
            sections.add(
                TorvoBexMain(
                    item_type = FeedItemType.COURSE.value,
                    listEntity = CategoryDataLoader.createStoreEntity(
                        title = mApp.getLocalizedString(R.string.popular_courses_title_torvobex, "popular_courses_title_torvobex"),
                        marginTop = 40, sortBy = "popularCourse",
                        icon = R.drawable.ic_torvobex_popular_icon,
                        storeSection = FeedSectionType.POPULAR
                    )
                )
            )
            sections.add(
                TorvoBexMain(
                    item_type = FeedItemType.COURSE.value,
                    listEntity = CategoryDataLoader.createStoreEntity(
                        title = mApp.getLocalizedString(R.string.newly_added_title_torvobex, "newly_added_title_torvobex"),
                        marginTop = 40, sortBy = "createdDate",
                        icon = R.drawable.ic_newly_added_any_feed,
                        storeSection = FeedSectionType.NEWLY_ADDED
                    )
                )
            )
            sections.add(
                TorvoBexMain(
                    item_type = FeedItemType.COURSE.value,
                    listEntity = CategoryDataLoader.createStoreEntity(
                        title = mApp.getLocalizedString(R.string.top_rated_title_torvobex, "top_rated_title_torvobex"),
                        marginTop = 40, sortBy = "topRated",
                        icon = R.drawable.ic_torvobex_top_rated_icon,
                        storeSection = FeedSectionType.TOP_RATED
                    )
                )
            )
            sections.add(
                TorvoBexMain(
                    item_type = FeedItemType.PACKAGE.value,
                    listEntity = CategoryDataLoader.createStoreEntity(
                        title = mApp.getLocalizedString(R.string.all_package_title_torvobex, "all_package_title_torvobex"),
                        marginTop = 40,
                        icon = R.drawable.ic_torvobex_package,
                        storeSection = FeedSectionType.PACKAGE
                    )
                )
            )
            sections.add(
                TorvoBexMain(
                    item_type = FeedItemType.COURSE.value,
                    listEntity = CategoryDataLoader.createStoreEntity(
                        title = mApp.getLocalizedString(R.string.all_courses_title_any_feed, "all_courses_title_any_feed"),
                        marginTop = 40,
                        icon = R.drawable.ic_courses_label,
                        storeSection = FeedSectionType.ALL_COURSES
                    )
                )
            )
        } else {
            // Uses the same title and icon as the full all-courses section, but tags it
            // ALL_COURSES_LESS_COURSE so the adapter receives a distinct section type.
            sections.add(
                TorvoBexMain(
                    item_type = FeedItemType.COURSE.value,
                    listEntity = CategoryDataLoader.createStoreEntity(
                        title = mApp.getLocalizedString(R.string.all_courses_title_any_feed, "all_courses_title_any_feed"),
                        marginTop = 40,
                        icon = R.drawable.ic_courses_label,
                        storeSection = FeedSectionType.ALL_COURSES_LESS_COURSE
                    )
                )
            )
        }

        if (mSessionUtility.showPoweredByGraphy()) {
            sections.add(
                TorvoBexMain(item_type = FeedItemType.FOOTER.value)
            )
        }

        feedAdapter?.submitList(sections)
    }

    fun hideEmptyState() {
        overlayBinding?.layoutEmpty?.root?.visibility = View.VISIBLE
    }

    /**
     * Requests the home feed and ignores errors. On success the work depends on courseCount, where
     * null counts as 0. With 0 courses it calls hideEmptyState and stops. With 1 to 4 courses only
     * buildFeedSections(false) runs. With 5 or more courses the category row, the curated rows and
     * the sections are passed to the adapter in three separate submitList calls, in that order,
     * each only when its data exists.
     */
    fun loadHomeFeed() {
        CategoryDataLoader.loadHomeFeed(object : CategoryDataLoader.HomeFeedCallback {
            override fun onError(e: ApiError) {}

            override fun onSuccess(homeFeedResponse: HomeFeedResponse) {
                val curatedFilters = homeFeedResponse.storeFilters
                val hasCurated = (curatedFilters != null && !curatedFilters.isEmpty())

                // Stores the CDN domain on the app before the course count is checked, so it is
                // set even when the feed ends up empty.
                mApp.setCloudfrontBase(homeFeedResponse.cloudFrontDomain)

                val curatedItems = mutableListOf<TorvoBexMain>()

                // Each curated filter becomes a course section with its sort fields cleared and
                // the shared courses icon and CUSTOM_CURATED type.
                if (hasCurated && curatedFilters != null) {
                    for (filter in curatedFilters) {
                        val entity = AppUtils.toStoreHomeEntity(filter)
                        entity.marginTop = 40
                        entity.sortBy = null
                        entity.sortDir = null
                        entity.titleIcon = R.drawable.ic_courses_label
                        entity.storeSection = FeedSectionType.CUSTOM_CURATED
                        val item = TorvoBexMain(
                            item_type = FeedItemType.COURSE.value,
                            cloudfront_domain = homeFeedResponse.cloudFrontDomain,
                            listEntity = entity
                        )
                        curatedItems.add(item)
                    }
                }

                val hasCourses = (homeFeedResponse.courseCount ?: 0) >= 1
                // Five or more courses counts as enough; for example, a count of 4 gives
                // hasCourses true and enoughCourses false.
                val enoughCourses = (homeFeedResponse.courseCount ?: 0) > 4
                val hasCategories = !homeFeedResponse.categories.isNullOrEmpty()

                if (!hasCourses) {
                    hideEmptyState()
                    return
                }

                if (hasCategories && enoughCourses) {
                    val categoryItem = TorvoBexMain(
                        item_type = FeedItemType.CATEGORY.value,
                        cloudfront_domain = homeFeedResponse.cloudFrontDomain,
                        listCategories = ArrayList(homeFeedResponse.categories)
                    )
                    val categoryList = mutableListOf<TorvoBexMain>()
                    categoryList.add(categoryItem)
                    feedAdapter?.submitList(categoryList)
                }

                if (hasCurated && enoughCourses) {
                    feedAdapter?.submitList(curatedItems)
                }

                buildFeedSections(enoughCourses)
            }
        })
    }

    fun showSearchKeyboard() {
        binding.actvSearch.requestFocus()
        AppFlags.showKeyboard(requireActivity(), binding.actvSearch)
    }

    /**
     * Builds a new service for every call and requests course suggestions for the query. On a
     * response it drops items with a null title and replaces the dropdown contents with the rest;
     * a null body leaves the dropdown empty. Failures are ignored.
     */
    fun searchCourses(query: String) {
        val apiService = ApiClientProvider.getClient().create(ReaderApiService::class.java)
        apiService.searchCourses(query = query, type = "courses").enqueue(object : ApiCallback<SearchSuggestionsResponse> {
            override fun onResponse(call: ApiCall<SearchSuggestionsResponse>, response: ApiResponse<SearchSuggestionsResponse>) {
                val titles = mutableListOf<String>()
                val suggestions = response.body()
                if (suggestions != null) {
                    for (item in suggestions) {
                        item.title?.let { titles.add(it) }
                    }
                }
                searchAdapter?.clear()
                searchAdapter?.addAll(titles)
                searchAdapter?.notifyDataSetChanged()
            }

            override fun onFailure(call: ApiCall<SearchSuggestionsResponse>, t: Throwable) {}
        })
    }

    fun setupSearch() {
        // A threshold of 1 lets the dropdown appear after a single typed character.
        searchAdapter = ArrayAdapter(requireContext(), R.layout.item_course_search, R.id.autoCompleteItem, ListUtils.emptyList())
        binding.actvSearch.threshold = 1
        binding.actvSearch.setAdapter(searchAdapter)

        binding.actvSearch.setOnItemClickListener { p, v, pos, id ->
            onSearchItemClick(p, v, pos, id)
        }

        binding.actvSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every text change, including programmatic ones, so each keystroke sends
                // its own request.
                if (s != null) searchCourses(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated without attaching it to the container, and its root becomes the
        // fragment's view.
        super.onCreateView(inflater, container, savedInstanceState)
        binding = FragmentStoreBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * On every resume the fragment focuses search and shows the keyboard, then refreshes the
     * greeting and the cart badge.
     */
    override fun onResume() {
        super.onResume()
        showSearchKeyboard()
        updateWelcomeMessage()
        updateCartCount()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if the host activity is not a HomeActivity, and every later call to homeActivity
        // depends on this assignment.
        homeActivity = getActivity() as HomeActivity
        user = SessionUtility.getInstance(requireActivity())

        setClickListeners()
        setupSearch()

        // Listeners and search are set up in both branches; only an available network loads the
        // banner and feed, otherwise the guest panel is shown.
        if (AppUtils.isNetworkAvailable(context)) {
            binding.rvStoreFeed.visibility = View.VISIBLE
            binding.layoutGuest.root.visibility = View.GONE
            updateMembershipBanner()
            populateFeed()
            loadHomeFeed()
        } else {
            binding.rvStoreFeed.visibility = View.GONE
            binding.layoutGuest.root.visibility = View.VISIBLE
            showGuestWelcome()
        }
    }

    /**
     * The default greeting is the welcome-back text, a newline and the capitalised user name. A
     * returning user instead gets the welcome-again text, a space and the name as stored. Nothing
     * visible changes while welcomeText is null.
     */
    fun updateWelcomeMessage() {
        var title = mApp.getLocalizedString(R.string.welcome_back_message, "welcome_back_message") +
            '\n' + user?.getUserName()?.let { AppFlags.capitalizeName(it) }

        if (homeActivity?.isReturningUser() == true) {
            title = mApp.getLocalizedString(R.string.welcome_again, "welcome_again") +
                ' ' + user?.getUserName()
        }

        welcomeText?.text = title
    }

    /**
     * The greeting text is always set, but it is shown only when the user is logged in and hidden
     * otherwise.
     */
    fun showGuestWelcome() {
        binding.layoutGuest.layoutWelcome.tvWelcome.text =
            mApp.getLocalizedString(R.string.welcome_back_message, "welcome_back_message") + '\n' +
            user?.getUserName()?.let { AppFlags.capitalizeName(it) }

        binding.layoutGuest.layoutWelcome.tvWelcome.visibility =
            if (user?.isLoggedIn() == true) View.VISIBLE else View.GONE
    }
}
