package com.galridex.reader.home.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.bindings.ActivityHomeBinding
import app.api.ApiServiceProvider
import app.common.AppUtils
import app.common.PriceFormatter
import app.errors.ApiClientProvider
import app.errors.ApiResult
import com.community.activities.MessageActivity
import kotlinx.coroutines.launch
import app.errors.ReaderApiService
import app.fragments.CommunityFragment
import app.fragments.LibraryFragment
import app.fragments.LockedCommunityFragment
import app.fragments.StoreFragment
import com.galridex.reader.activity.MyWishListActivity
import com.galridex.reader.activity.MySubscriptionsActivity
import com.galridex.reader.activity.RedeemCouponActivity
import com.galridex.reader.activity.CompleteMyCourseUserDetailsActivity
import com.galridex.reader.fragments.ReferNEarnActivity
import com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity
import com.google.android.material.tabs.TabLayout
import com.spbmacademy.courses.R
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import tabs.StoreTab

/**
 * The home screen: one tab per StoreTab that has a screen (home_tab_titles), opened on the tab
 * named by the GO_TO_TAB extra (else the Store), each showing its screen (fragmentFor) in
 * home_container; and the drawer (fragment_drawer, the more menu), whose rows open the
 * organisation's links.
 */
class HomeActivity : BaseActivity() {

    lateinit var binding: ActivityHomeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySecureFlagIfNeeded()
        val titles = resources.getStringArray(R.array.home_tab_titles)
        StoreTab.values().take(titles.size).forEachIndexed { index, tab ->
            binding.homeTabs.addTab(binding.homeTabs.newTab().setText(titles[index]).setTag(tab.name), false)
        }
        binding.homeTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showTab(StoreTab.valueOf(tab.tag as String))
                // the learner's courses need the profile fields the organisation asks for them
                if (tab.tag == StoreTab.LIBRARY.name && !skippedProfileDetails && hasMissingProfileFields())
                    startActivity(Intent(this@HomeActivity, CompleteMyCourseUserDetailsActivity::class.java))
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        setupDrawer()
        applicationLevel.initApiSession()
        AppUtils.isHomeScreenActive = true
        selectTab(intent.getStringExtra("GO_TO_TAB"))
        // a login or sign-up made from the order screen goes back to that order
        if (intent.getStringExtra("GO_TO_TAB") == "ORDER_DETAILS")
            startActivity(Intent(this, com.galridex.reader.activity.OrderDetailsActivity::class.java).putExtras(intent))
        // ... and one made from a course's page or a live session's page goes back to that page
        intent.getStringExtra("COURSE_WEB_URL")?.let { startActivity(AppUtils.getCourseDetailIntent(this).putExtra("COURSE_WEB_URL", it)) }
        if (intent.getStringExtra("source") == "livesession")
            startActivity(Intent(this, LiveSessionsLandingPageActivity::class.java).putExtra("ITEM_ID", intent.getStringExtra("sourceId")))
    }

    /** Back from the profile form, or after a login made over Home: the drawer and the tab are built again. */
    override fun onResume() {
        super.onResume()
        if (shouldRefresh || shouldReload) {
            shouldRefresh = false
            shouldReload = false
            setupDrawer()
            StoreTab.values().getOrNull(binding.homeTabs.selectedTabPosition)?.let { showTab(it) }
        }
    }

    override fun onDestroy() {
        AppUtils.isHomeScreenActive = false
        super.onDestroy()
    }

    private fun selectTab(name: String?) {
        val tab = StoreTab.values().firstOrNull { it.name == name && it.ordinal < binding.homeTabs.tabCount } ?: StoreTab.STORE
        binding.homeTabs.getTabAt(tab.ordinal)?.select()
    }

    /** The screen of a tab; Home offers no tab without one (REFERRERS, BOOKMARKS, AFFILIATE). */
    private fun fragmentFor(tab: StoreTab): Fragment? = when (tab) {
        StoreTab.STORE -> StoreFragment.create()
        StoreTab.LIBRARY -> LibraryFragment.newInstance()
        StoreTab.COMMUNITY -> CommunityFragment.newInstance()
        StoreTab.COMMUNITY_CHAT -> LockedCommunityFragment().also { openChatIfJoined() }
        else -> null
    }

    /** The Chat tab opens the community chat once the user belongs to a community (the prompt to join one stays under it). */
    private fun openChatIfJoined() = lifecycleScope.launch {
        val entities = ApiServiceProvider.service.getEntities()
        if (entities is ApiResult.Success && entities.body.entities.isNotEmpty())
            startActivity(Intent(this@HomeActivity, MessageActivity::class.java))
    }

    private fun showTab(tab: StoreTab) {
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = fragmentFor(tab)
        if (fragment != null) transaction.replace(R.id.home_container, fragment, tab.name)
        else supportFragmentManager.findFragmentById(R.id.home_container)?.let { transaction.remove(it) }
        transaction.commitNow()
    }

    /** The user's profile lacks a field that the organisation asks of its learners (isPartOfMyCourses). */
    private fun hasMissingProfileFields(): Boolean {
        if (!sessionUtility.isLoggedIn()) return false
        val profile = JSONObject(sessionUtility.userProfile)
        val fields = sessionUtility.profileConfig.optJSONArray("userProfileFields") ?: return false
        return (0 until fields.length()).map { fields.getJSONObject(it) }
            .any { it.optBoolean("isPartOfMyCourses") && !profile.has(it.optString("key")) }
    }

    /** A user who comes back (not one who has just signed up) is greeted again. */
    fun isReturningUser(): Boolean = sessionUtility.isLoggedIn() && !intent.getBooleanExtra("IS_SIGN_UP", false)

    // drawer

    private fun setupDrawer() {
        val menu = binding.drawer
        val links = sessionUtility.getDrawerLinks()
        menu.nameText.text = sessionUtility.getUserName().ifEmpty {
            applicationLevel.getLocalizedString(R.string.guest, "guest")
        }
        menu.versionText.text = applicationLevel.getLocalizedFormat(R.string.version_label, "version_label", AppUtils.getAppVersion())
        linkRow(menu.chatWithUsText, R.string.chat_with_us, links.optString("chatWithUs"))
        linkRow(menu.chatWithKakaoText, R.string.chat_with_kakao, links.optString("kakao"))
        linkRow(menu.blogText, R.string.blog, links.optString("blog"))
        linkRow(menu.aboutUsText, R.string.about_us, links.optString("aboutUs"))
        linkRow(menu.faqText, R.string.faq, links.optString("faq"))
        linkRow(menu.contactUsText, R.string.contact_us, links.optString("contactUs"))
        val customTab = links.optJSONObject("customTab") ?: JSONObject()
        menu.customTabText.text = customTab.optString("title")
        linkRow(menu.customTabText, 0, customTab.optString("url"))
        menu.faqDivider?.root?.visibility = menu.faqText.visibility
        menu.contactUsDivider?.root?.visibility = menu.contactUsText.visibility
        linkRow(menu.rateUsText, R.string.rate_us_on_play_store,
            "https://play.google.com/store/apps/details?id=" + getString(R.string.packageName))
        linkRow(menu.switchWebsiteButton, R.string.switch_to_website, "https://" + applicationLevel.orgDomainName)
        val social = listOf(menu.instaButton to "instagram", menu.facebookButton to "facebook",
            menu.twitterButton to "twitter", menu.youtubeButton to "youtube", menu.linkedinButton to "linkedin")
        for ((button, name) in social) linkRow(button, 0, links.optString(name))
        menu.socialLayout.visibility = if (social.any { it.first.visibility == View.VISIBLE }) View.VISIBLE else View.GONE
        menu.becomeAffiliateText.text = applicationLevel.getLocalizedString(R.string.become_affiliate, "become_affiliate")
        menu.becomeAffiliateText.visibility =
            if (sessionUtility.isLoggedIn() && sessionUtility.isFeatureEnabled("affiliate")) View.VISIBLE else View.GONE
        menu.becomeAffiliateText.setOnClickListener { becomeAffiliate() }
        val wishlist = menu.accountLayout.findViewById<View>(R.id.txt_wishlist)
        wishlist.visibility = if (sessionUtility.isLoggedIn()) View.VISIBLE else View.GONE
        wishlist.setOnClickListener { startActivity(Intent(this, MyWishListActivity::class.java)) }
        val referEarn = sessionUtility.settings.optJSONObject("referEarnSettings")?.optBoolean("enabled") == true
        accountRow(R.id.txt_my_subscriptions, R.string.subscriptions, sessionUtility.isLoggedIn(), MySubscriptionsActivity::class.java)
        // a credit code goes to the wallet: the redeem screen in its wallet mode answers with result 100
        accountRow(R.id.txt_redeem_credit_code, R.string.redeem_credit_code, sessionUtility.isLoggedIn() && sessionUtility.isWalletEnabled(),
            RedeemCouponActivity::class.java) { startActivityForResult(it.putExtra("IS_WALLET", true), 100) }
        accountRow(R.id.txt_settings, R.string.settings, sessionUtility.isLoggedIn(), SettingsActivity::class.java)
        accountRow(R.id.txt_refer_earn, R.string.referearn, sessionUtility.isLoggedIn() && referEarn, ReferNEarnActivity::class.java)
    }

    /** A row of the drawer's account part: it opens screen, and shows only when shown. */
    private fun accountRow(id: Int, text: Int, shown: Boolean, screen: Class<*>, open: (Intent) -> Unit = { startActivity(it) }) {
        val row = binding.drawer.accountLayout.findViewById<android.widget.TextView>(id)
        row.text = applicationLevel.getLocalizedString(text, resources.getResourceEntryName(text))
        row.visibility = if (shown) View.VISIBLE else View.GONE
        row.setOnClickListener {
            binding.drawerLayout.closeDrawers()
            open(Intent(this, screen))
        }
    }

    /** A row that opens url, labelled by the string text (when given); hidden when there is no url. */
    private fun linkRow(row: View, text: Int, url: String) {
        if (text != 0 && row is android.widget.TextView) row.text = applicationLevel.getLocalizedString(text, resources.getResourceEntryName(text))
        row.visibility = if (url.isEmpty()) View.GONE else View.VISIBLE
        row.setOnClickListener {
            binding.drawerLayout.closeDrawers()
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /** Asks the server to make the user an affiliate (POST users/becomeAffiliate). */
    private fun becomeAffiliate() {
        binding.drawer.progressBar.visibility = View.VISIBLE
        ApiClientProvider.getInstance().create(ReaderApiService::class.java).becomeAffiliate().enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                binding.drawer.progressBar.visibility = View.GONE
                PriceFormatter.showToast(applicationLevel.getLocalizedString(
                    if (response.isSuccessful) R.string.affiliate_request_sent else R.string.somethingwentwrong,
                    if (response.isSuccessful) "affiliate_request_sent" else "somethingwentwrong"))
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                binding.drawer.progressBar.visibility = View.GONE
                PriceFormatter.showToast(applicationLevel.getLocalizedString(R.string.nointernet, "nointernet"))
            }
        })
    }

    companion object {
        /** Set by the profile form when it closes, and by a login made while Home lives. */
        @JvmField var shouldRefresh = false
        @JvmField var shouldReload = false
        /** The user skipped the profile form: Home does not open it again in this run. */
        @JvmField var skippedProfileDetails = false
    }
}
