/*
 * Shows one live session and drives what the user can do with it. On create, the screen reads its
 * launch extras and sends a fetch action to the view model; each emitted state comes back through
 * render, and a successful result is copied into fields by bindSession. The click handlers and
 * startCheckout later read those fields. The register button's current text is the only input that
 * decides what a click does: handleRegisterClick compares it against localized labels to join a
 * meeting, play a recording, claim a free seat, start checkout or open messages. Page sections
 * stay hidden until scheduleRefresh reveals them one second after binding, or one second after the
 * description web view finishes loading.
 */
package com.galridex.reader.home.livesessions

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import browser.ExternalLinkOpener
import com.community.activities.MessageActivity
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.galridex.reader.activity.DyteLiveClassActivity
import com.galridex.reader.activity.ExoPlayerActivity
import com.galridex.reader.activity.NewsLinkActivity
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.activity.WebviewActivity
import com.galridex.reader.activity.ZoomLiveClassActivity
import com.galridex.reader.customviews.ViewTooltip
import com.galridex.reader.customviews.WrapContentLinearLayoutManager
import com.galridex.reader.entities.ShoppingCartOrderEntity
import com.galridex.reader.models.LiveSessionModel
import com.galridex.reader.models.ZoomMeetingResponse
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity
import com.galridex.reader.onboarding.activities.LoginActivity
import com.spbmacademy.courses.R
import databinding.ProcessedStats
import app.errors.ApiError
import app.fragments.LoginBottomSheet
import ui.HostsPagerAdapter
import ui.ProducerStreamIds
import ui.StatsReport
import ui.VideoStreamStats
import app.common.AppFlags
import utils.AppUtils
import app.common.CategoryDataLoader
import app.common.ImageLoader
import app.common.PriceFormatter
import app.common.SessionUtility
import java.text.SimpleDateFormat
import org.json.JSONObject

/**
 * Also serves as the listener for the confirmation sheet and the login sheet. Confirmations go
 * back into the same label-based click dispatcher, and login choices start the login activities.
 */
class LiveSessionsLandingPageActivity :
    BaseMviActivity<StatsReport, LiveSessionAction, LiveSessionViewModel>(),
    ConfirmationBottomSheet.OnConfirmListener, LoginBottomSheet.Listener {

    /**
     * Set in onCreate before observeViewState runs. Touching it any earlier throws because the
     * property is lateinit.
     */
    lateinit var binding: ProcessedStats

    /**
     * On the JVM the delegated property's getter would be named getViewModel and clash with the
     * override below, so the getter is given a different JVM name.
     */
    @get:JvmName("liveSessionViewModel") private val viewModel: LiveSessionViewModel by viewModels()
    /**
     * The base MVI activity reaches the view model through this override.
     */
    override fun getViewModel(): LiveSessionViewModel = viewModel

    /**
     * Read from the "ITEM_ID" extra in init. The fetch, the free-seat claim, checkout, playback
     * and the login screens all use it, and a missing extra leaves it null for all of them.
     */
    private var itemId: String? = null
    private var type: String? = null
    private var title: String? = null
    /**
     * One-shot flag set when the launch intent carries "trigger_registration". bindSession clears
     * it the first time it acts on it.
     */
    private var triggerRegistration: Boolean? = false
    /**
     * One-shot flag set when the launch intent carries "show_bottom_sheet". It makes bindSession
     * open the order sheet for orderId once.
     */
    private var showBottomSheet: Boolean? = false
    private var isLoggedIn: Boolean = false
    /**
     * Set to true in bindSession when the registration limit is reached. Nothing here resets it,
     * so it keeps that value for the life of the activity.
     */
    private var isBatchFull: Boolean = false
    private var isExpired: Boolean = false
    private var recordingCompleted: Boolean = false
    private var isPaid: Boolean = false
    private var isUserRegistered: Boolean = false
    private var price: Double? = null
    private var mrp: String? = null
    /**
     * Label map passed to the outcomes list adapter. It is filled only when the session has
     * outcomes.
     */
    private var outcomeLabels: HashMap<String, String> = HashMap()
    /**
     * onCreate starts it from the stored session currency or the resource default. bindSession
     * replaces it with the session's own currency symbol, but only for paid sessions.
     */
    private var currencySymbol: String = ""
    /**
     * Symbol followed by the raw price. For example, symbol "₹" and price 499.0 give "₹499.0". The
     * paid-label comparisons in handleRegisterClick format their strings with this same value.
     */
    private var priceText: String? = null
    private var sessionStatus: String? = null
    /**
     * Parses start times with milliseconds and a numeric zone offset into startTimeMillis.
     */
    private var dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    /**
     * Stays -1 until bindSession parses the session's start time.
     */
    private var startTimeMillis: Long = -1L
    /**
     * This flag and the three below are written by bindSession and read by scheduleRefresh to
     * decide which sections to show.
     */
    private var hasDescription: Boolean = false
    private var hasOutcomes: Boolean = false
    private var hasTestimonials: Boolean = false
    private var hasHosts: Boolean = false
    /**
     * Discount percentage computed from mrp and price. It is sent to checkout as text and stays
     * null when either value is missing.
     */
    private var discount: Double? = 0.0
    /**
     * Order id passed in with "show_bottom_sheet". It is used only for the order sheet opened from
     * bindSession.
     */
    private var orderId: String? = null
    /**
     * The session's currency code. startCheckout compares it with the currency of the user's
     * country or session to pick a payment gateway.
     */
    private var liveSessionCurrency: String? = null
    /**
     * Resolved cover image URL. It is reused as the thumbnail of the checkout item.
     */
    private var coverPath = ""

    /**
     * Clears the swipe-refresh spinner for every state, including a state with no result, so a
     * pull-to-refresh always ends here.
     */
    override fun render(state: StatsReport) {
        binding.swipeRefresh.isRefreshing = false

        when (val action = state.result) {
            is LiveSessionResult.Success -> bindSession(action.session)
            is LiveSessionResult.Completed -> {
                // A completed result reveals every section at once. Unlike scheduleRefresh, it
                // ignores the hasX flags, so empty sections are shown too.
                binding.loadingLayout.root.visibility = View.GONE
                binding.coverCard.visibility = View.VISIBLE
                binding.titleText.visibility = View.VISIBLE
                binding.scheduleLayout.visibility = View.VISIBLE
                // Sets the bottom bar and the price row from the guest and paid state.
                updateTooltipVisibility()
                binding.aboutLabel.visibility = View.VISIBLE
                binding.txtDescription.visibility = View.VISIBLE
                binding.outcomeLabel.visibility = View.VISIBLE
                binding.outcomesList.visibility = View.VISIBLE
                binding.testimonialsLabel.visibility = View.VISIBLE
            }

            is LiveSessionResult.Loading -> {
                // The loading state uses INVISIBLE rather than GONE, so the hidden views keep
                // their space and the layout does not collapse while the spinner shows.
                binding.loadingLayout.root.visibility = View.VISIBLE
                binding.coverCard.visibility = View.INVISIBLE
                binding.titleText.visibility = View.INVISIBLE
                binding.scheduleLayout.visibility = View.INVISIBLE
                binding.priceLayout.visibility = View.INVISIBLE
                binding.aboutLabel.visibility = View.INVISIBLE
                binding.txtDescription.visibility = View.INVISIBLE
                binding.outcomeLabel.visibility = View.INVISIBLE
                binding.outcomesList.visibility = View.INVISIBLE
                binding.testimonialsLabel.visibility = View.INVISIBLE
                binding.bottomLayout.visibility = View.INVISIBLE
            }

            null -> { /* no-op */
            }
        }
    }

    /**
     * Shows the bottom bar and price row for guests and for free sessions. For a logged-in user
     * viewing a paid session, both are GONE.
     */
    private fun updateTooltipVisibility() {
        val visible = sessionUtility.isGuestMode || !isPaid
        binding.bottomLayout.visibility = if (visible) View.VISIBLE else View.GONE
        binding.priceLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Copies the session into fields, sets up every section, and then either triggers registration
     * once or opens the pending order sheet once. The reveal delay is started here only when there
     * is no description.
     */
    private fun bindSession(s: LiveSessionModel) {
        // Cover aspect ratio
        val screenW = AppFlags.screenWidth(this) - AppFlags.dp(this, 40f)
        val coverH = AppFlags.aspectHeight(screenW)
        binding.coverCard.layoutParams.width = screenW.toInt()
        binding.coverImage.layoutParams.height = coverH.toInt()

        // True only when the session has a recording resource and that resource reports the
        // recording as completed.
        recordingCompleted = s.zoomResource?.recordingCompleted == true
        type = s.type
        // Only paid sessions switch currencySymbol to the session currency. Free sessions keep the
        // symbol set in onCreate.
        if (s.isPaid == true) {
            isPaid = true
            liveSessionCurrency = s.currency
            currencySymbol = AppUtils.getCurrencySymbol(liveSessionCurrency)
        } else {
            isPaid = false
        }
        isUserRegistered = s.userRegistered == true
        isLoggedIn = sessionUtility.isLoggedIn

        priceText = "$currencySymbol${s.price}"
        sessionStatus = s.sessionStatus
        startTimeMillis = AppUtils.parseToMillis(s.startTime, dateFormat)

        coverPath = ImageLoader.resolveUrl(s.coverPath)
        ImageLoader.loadInto(binding.coverImage, coverPath)

        // Chip + register button state
        val chip = binding.genericChip
        // The batch is full when a limit is on and registrations have reached batchSize. For
        // example, batchSize 50 with 50 registrations is full. Registered users get the
        // community-invite label and everyone else gets the notify label. These labels later
        // select the click action.
        if (s.batchLimit == true && s.registrations >= s.batchSize!!) {
            isBatchFull = true
            if (isUserRegistered) {
                binding.registerBtn.text = mApp.getSpString(
                    R.string.claim_invite_to_community,
                    "claim_invite_to_community"
                )
                binding.hurryUpLabel.text = mApp.getSpString(
                    R.string.start_learning_with_the_members,
                    "start_learning_with_the_members"
                )
            } else {
                binding.registerBtn.text = mApp.getSpString(
                    R.string.get_notified_for_upcoming_session,
                    "get_notified_for_upcoming_session"
                )
                binding.hurryUpLabel.text = mApp.getSpString(
                    R.string.batch_size_is_full,
                    "batch_size_is_full"
                )
            }
            // An expired full batch shows the lapsed chip and sets isExpired, which
            // scheduleRefresh reads for the bottom bar.
            if (LiveSessionStatus.fromValue(sessionStatus) == LiveSessionStatus.EXPIRED) {
                chip.text = mApp.getSpString(R.string.webinar_lapsed, "webinar_lapsed")
                chip.setTextColor(getColor(R.color.textColorPrimary))
                chip.setChipBackgroundColorResource(com.paytm.pgsdk.R.color.white)
                chip.setChipStrokeColorResource(com.paytm.pgsdk.R.color.white)
                chip.setChipIconResource(R.drawable.ic_lapsed_session)
                chip.visibility = View.VISIBLE
                isExpired = true
            } else {
                chip.text = mApp.getSpString(
                    R.string.registrations_closed,
                    "registrations_closed"
                )
                chip.setTextColor(getColor(R.color.textColorPrimary))
                chip.setChipBackgroundColorResource(com.paytm.pgsdk.R.color.white)
                chip.setChipStrokeColorResource(com.paytm.pgsdk.R.color.white)
                chip.setChipIconResource(R.drawable.ic_lapsed_session)
                // The "registrations closed" chip is hidden from users who already hold a seat.
                if (isUserRegistered) {
                    chip.visibility = View.GONE
                } else {
                    chip.visibility = View.VISIBLE
                }
            }
        } else if (sessionStatus != null) {
            LiveSessionHelper.bindLapsedChip(
                mApp,
                chip,
                recordingCompleted,
                sessionStatus!!,
                startTimeMillis
            )
        }

        // The helper sets the button label and hint only when the batch is not full. A full batch
        // keeps the labels set above.
        if (!isBatchFull && sessionStatus != null) {
            LiveSessionHelper.bindRegisterButton(
                mApp,
                binding.registerBtn,
                binding.hurryUpLabel,
                recordingCompleted,
                isPaid,
                isUserRegistered,
                priceText!!,
                sessionStatus!!,
                startTimeMillis
            )
        }

        // The lambda reads the fields, the login state and the button text when the click happens,
        // not when it is bound. This means relabels made after a claim are picked up.
        binding.registerBtn.setOnClickListener {
            handleRegisterClick(
                sessionUtility.isLoggedIn,
                recordingCompleted,
                isPaid,
                isUserRegistered,
                priceText!!,
                sessionStatus ?: "",
                startTimeMillis,
                binding.registerBtn.text.toString()
            )
        }

        // The registered badge needs both a logged-in user and a registered flag from the server.
        // The lapsed tooltip is wired only for registered users of expired sessions.
        if (sessionUtility.isLoggedIn && s.userRegistered == true) {
            if (LiveSessionStatus.fromValue(sessionStatus) == LiveSessionStatus.EXPIRED) {
                binding.genericChip.setOnClickListener {
                    showLapsedTooltip()
                }
            }
            binding.registeredLabel.visibility = View.VISIBLE
        } else {
            binding.registeredLabel.visibility = View.GONE
        }

        title = s.title
        binding.titleText.text = s.title
        binding.dateText.text = s.startTime?.let { AppUtils.formatDate(it, "dd MMMM yyyy") }
        binding.timeText.text =
            StringBuilder().append(
                s.startTime?.let { AppUtils.formatDate(it, "hh:mm a") }
            ).append(" to ").append(
                s.endTime?.let { AppUtils.formatDate(it, "hh:mm a") }
            ).toString()

        // A non-empty description is loaded into the web view. The web view client's
        // onPageFinished then starts the reveal.
        if (!s.description.isNullOrEmpty()) {
            hasDescription = true
            loadDescription(s.description!!)
        } else {
            hasDescription = false
        }

        // Clears the MRP and discount text and the strike-through flag, so a refresh does not keep
        // values from an earlier bind. Combining the flags with the inverted mask removes only the
        // strike bit.
        binding.mrpText.text = ""
        binding.discountText.text = ""
        binding.mrpText.paintFlags = binding.mrpText.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

        if (s.isPaid == true) {
            // A discount is computed only when both mrp and price exist. Otherwise it stays null
            // and the plain price branch runs.
            val computed = if (s.mrp != null && s.price != null) {
                AppFlags.discountPercent(s.mrp!!.toDouble(), s.price!!.toDouble())
            } else {
                null
            }
            discount = computed
            computed.let {
                // With no discount, or a discount of zero or less, only one amount is shown: the
                // MRP if present, else the price.
                if (it == null || it <= 0) {
                    binding.priceLabel.text = "$currencySymbol${s.mrp ?: s.price}"
                } else {
                    binding.priceLabel.text = "$currencySymbol${s.price}"
                    binding.mrpText.text = "$currencySymbol${s.mrp}"
                    binding.mrpText.paintFlags =
                        binding.mrpText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    // The percentage badge appears only from 1% upward and is rounded. For
                    // example, a discount of 33.4 shows "33" followed by the localized suffix.
                    if (discount!! >= 1) {
                        binding.discountText.text =
                            "${Math.round(discount!!)}${mApp.getSpString(
                                R.string.percent_off_post, "percent_off_post"
                            )}"
                    }
                }
            }
            // Saved for startCheckout, which copies them into the cart item and entity.
            price = s.price
            mrp = s.mrp.toString()
        } else {
            // Free sessions always show the price row, with the localized "free" text in place of
            // an amount.
            binding.priceLayout.visibility = View.VISIBLE
            binding.priceLabel.text = mApp.getSpString(R.string.free, "free")
        }

        // Outcomes get a vertical list. The section is only configured here; scheduleRefresh shows
        // it.
        if (s.outcomes != null && s.outcomes!!.isNotEmpty()) {
            hasOutcomes = true
            outcomeLabels = AppFlags.outcomeLabelMap()
            val layoutManager = WrapContentLinearLayoutManager(
                this, RecyclerView.VERTICAL, false
            )
            val outcomesAdapter = VideoStreamStats(
                this, outcomeLabels, s.outcomes
            )
            binding.outcomesList.layoutManager = layoutManager
            binding.outcomesList.adapter = outcomesAdapter
        } else {
            hasOutcomes = false
        }

        // Turning off clipToPadding lets neighbouring pages draw into the slider's padding. The
        // indicator is bound to the slider after its adapter is set.
        if (s.testimonials != null && s.testimonials!!.isNotEmpty()) {
            hasTestimonials = true
            val testimonialPager = ProducerStreamIds(
                supportFragmentManager, s.testimonials, false
            )
            binding.testimonialSlider.clipToPadding = false
            binding.testimonialSlider.adapter = testimonialPager
            binding.testimonialsIndicator.setViewPager(binding.testimonialSlider)
        } else {
            hasTestimonials = false
        }

        if (s.hosts != null && s.hosts!!.isNotEmpty()) {
            hasHosts = true
            val hostPager = HostsPagerAdapter(
                supportFragmentManager, s.hosts
            )
            binding.hostsSlider.clipToPadding = false
            binding.hostsSlider.adapter = hostPager
            binding.hostsIndicator.setViewPager(binding.hostsSlider)
        } else {
            hasHosts = false
        }

        // Automatic registration runs only for users not yet registered and batches not full. The
        // flag is cleared first so a later refresh cannot run it again.
        if (triggerRegistration == true && !isUserRegistered && !isBatchFull) {
            triggerRegistration = false
            handleRegisterClick(
                sessionUtility.isLoggedIn,
                recordingCompleted,
                isPaid,
                isUserRegistered,
                priceText!!,
                sessionStatus ?: "",
                startTimeMillis,
                binding.registerBtn.text.toString()
            )
        } else if (showBottomSheet == true) {
            showBottomSheet = false
            isUserRegistered = true
            sessionUtility.loginSource = "loggedIn"

            val label = LiveSessionHelper.resolveButtonLabel(
                mApp,
                recordingCompleted,
                isPaid,
                true,
                priceText,
                sessionStatus,
                startTimeMillis
            )
            binding.registeredLabel.visibility = View.VISIBLE

            if (label == mApp.getSpString(com.paytm.pgsdk.R.string.hide, "hide")) {
                binding.registerBtn.visibility = View.GONE
                binding.hurryUpLabel.visibility = View.GONE
            } else {
                binding.registerBtn.visibility = View.VISIBLE
                binding.hurryUpLabel.visibility = View.VISIBLE
                orderId?.let { showOrderBottomSheet(it, label) }
            }
        }

        // Without a description no page load will call scheduleRefresh, so the reveal is started
        // here.
        if (!hasDescription) scheduleRefresh()
        updateTooltipVisibility()
    }

    /**
     * Wraps the description HTML in a full page with the app's CSS and colours, then loads it
     * against the organisation's domain.
     */
    private fun loadDescription(content: String) {
        // Masking with 0x00ffffff drops the alpha byte, so a colour of 0xFF112233 becomes
        // "#112233" for use in CSS.
        val bg =
            "#" + Integer.toHexString(
                ContextCompat.getColor(
                    this, R.color.colorPrimary99
                ) and 0x00ffffff
            )
        val textColor =
            "#" + Integer.toHexString(
                ContextCompat.getColor(
                    this, R.color.colorNeutral30
                ) and 0x00ffffff
            )

        // JavaScript and automatic image loading are on so rich descriptions render. Zoom,
        // long-press and scrollbars are off so the view behaves like static text.
        val viewSettings = binding.txtDescription.getSettings()
        viewSettings.pluginState = WebSettings.PluginState.ON_DEMAND
        viewSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        viewSettings.allowFileAccess = true
        viewSettings.setSupportZoom(false)
        viewSettings.javaScriptEnabled = true
        viewSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        viewSettings.loadsImagesAutomatically = true
        binding.txtDescription.isLongClickable = false
        binding.txtDescription.isHorizontalScrollBarEnabled = false
        binding.txtDescription.isVerticalScrollBarEnabled = false
        binding.txtDescription.webChromeClient = WebChromeClient()
        // This client starts the reveal when the page finishes and sends every link out of the web
        // view.
        binding.txtDescription.setWebViewClient(ContentWebViewClient(this))
        binding.txtDescription.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        // Stays null if the CSS resource cannot be read. The error is printed and the page is
        // still built and loaded.
        var styleData: String? = null
        try {
            val stream = resources.openRawResource(R.raw.course_activity_css)
            // Reads the raw CSS resource in one call, using available() as the buffer size.
            val buffer = stream.use { ByteArray(it.available()).also { b -> it.read(b) } }
            val cssString = String(buffer, Charsets.UTF_8)

            // These rules come after the raw CSS, so under the CSS cascade they win for selectors
            // of equal specificity. They set the background, the bundled font, the size, the
            // justification and the text colour.
            val customCss =
                "html, body{\n" +
                        "background-color : " + bg + ";\n}\n" +
                        "@font-face {\n" +
                        "    font-family: MyFont;\n" +
                        "    src: url(\"file:///android_asset/fonts/manrope_medium.ttf\")\n" +
                        "}\n" +
                        "body {\n" +
                        "    font-family: MyFont;\n" +
                        "    font-size: 14px;\n" +
                        "    text-align: justify;" +
                        "    color: " + textColor + ";\n" +
                        "}"

            styleData =
                ("<style type=\"text/css\">" + cssString + customCss + "</style>").trimIndent()
            // Replaces each backslash-quote pair in the style block with the HTML entity for a
            // quote.
            styleData = Regex("\\\\\"").replace(styleData, "&quot;")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The viewport meta tag fixes the page to the device width with scaling off. The style
        // block goes in the head and the raw description in the body.
        val descriptionData =
            "<html>" + "<head>" +
                    "<meta name=\"viewport\" " +
                    "content=\"width=device-width, user-scalable=no, initial-scale=1\"/ " +
                    "http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">" + styleData +
                    "</head>" + "<body>" + content + "</body>" + "</html>"

        // A domain without "http" in it gets an https scheme. Relative links and images in the
        // description resolve against this base.
        val orgDomainName = mApp.orgDomain.let {
            if (!it.contains("http")) {
                "https://$it"
            } else {
                it
            }
        }

        // The null history URL means no URL is recorded in the web view's history for this page.
        binding.txtDescription.loadDataWithBaseURL(
            orgDomainName,
            descriptionData,
            "text/html",
            "UTF-8",
            null
        )
    }

    // Opens links from the description outside the description view.
    class ContentWebViewClient(private val activity: LiveSessionsLandingPageActivity)
        : WebViewClient() {

        /**
         * Every finished page load schedules a reveal. Several calls only reapply the same
         * visibilities.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            activity.scheduleRefresh()
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            var loadUrl = url!!
            if (!loadUrl.startsWith("https://") &&
                !loadUrl.startsWith("http://")
            ) {
                loadUrl = "http://$loadUrl"
            }

            // Links containing "zoom" go to a view intent pinned to one browser package. If that
            // app is not installed, the package is cleared and the system picks a handler.
            if (loadUrl.contains("zoom")) {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(loadUrl))
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                i.setPackage("com.android.chrome")
                try {
                    activity.startActivity(i)
                } catch (ex: ActivityNotFoundException) {
                    i.setPackage(null)
                    activity.startActivity(i)
                }
            } else {
                // Other links use the external link opener when one is available. Otherwise they
                // open in NewsLinkActivity with a slide transition.
                val externalLinkOpener: ExternalLinkOpener? =
                    AppUtils.getExternalLinkOpener(activity)
                if (externalLinkOpener != null) {
                    externalLinkOpener.launchUrl(activity, Uri.parse(loadUrl))
                } else {
                    val intent2 = Intent(
                        activity,
                        NewsLinkActivity::class.java
                    )
                    intent2.putExtra("TITLE", "")
                    intent2.data = Uri.parse(loadUrl)
                    activity.startActivity(intent2)
                    activity.overridePendingTransition(
                        R.anim.slide_in, R.anim.slide_out
                    )
                }
            }
            return true
        }
    }

    // Reveals the loaded session sections after a one-second delay.
    fun scheduleRefresh() {
        // Runs on the main looper after 1000 ms and sets each section from the hasX flags.
        Handler(Looper.getMainLooper()).postDelayed({
            binding.loadingLayout.root.visibility = View.GONE
            if (hasDescription) {
                binding.txtDescription.visibility = View.VISIBLE
                binding.aboutLabel.visibility = View.VISIBLE
            } else {
                binding.txtDescription.visibility = View.GONE
                binding.aboutLabel.visibility = View.GONE
            }
            if (hasOutcomes) {
                binding.outcomeLabel.visibility = View.VISIBLE
                binding.outcomesList.visibility = View.VISIBLE
            } else {
                binding.outcomeLabel.visibility = View.GONE
                binding.outcomesList.visibility = View.GONE
            }
            if (hasTestimonials) {
                binding.testimonialsLabel.visibility = View.VISIBLE
                binding.testimonialSlider.visibility = View.VISIBLE
                binding.testimonialsIndicator.visibility = View.VISIBLE
            } else {
                binding.testimonialsLabel.visibility = View.GONE
                binding.testimonialSlider.visibility = View.GONE
                binding.testimonialsIndicator.visibility = View.GONE
            }
            if (hasHosts) {
                binding.hostsLabel.visibility = View.VISIBLE
                binding.hostsSlider.visibility = View.VISIBLE
                binding.hostsIndicator.visibility = View.VISIBLE
            } else {
                binding.hostsLabel.visibility = View.GONE
                binding.hostsSlider.visibility = View.GONE
                binding.hostsIndicator.visibility = View.GONE
            }
            // The bottom bar is set from isExpired here, but updateTooltipVisibility below runs
            // afterwards and sets it again, so that later call decides its final visibility.
            if (isExpired) {
                binding.bottomLayout.visibility = View.GONE
            } else {
                binding.bottomLayout.visibility = View.VISIBLE
            }
            binding.coverCard.visibility = View.VISIBLE
            binding.titleText.visibility = View.VISIBLE
            binding.scheduleLayout.visibility = View.VISIBLE
            updateTooltipVisibility()
            if (hasDescription) binding.txtDescription.visibility = View.VISIBLE
        }, 1000)
    }

    /**
     * Chooses the action by comparing the button label with localized strings. The first match
     * wins, and a label that matches nothing does nothing. The other arguments are values captured
     * when the click happened.
     */
    private fun handleRegisterClick(
        isLoggedIn: Boolean,
        recordingCompleted: Boolean,
        isPaid: Boolean,
        isUserRegistered: Boolean,
        priceText: String,
        sessionStatus: String,
        startTimeMillis: Long,
        buttonLabel: String
    ) {
        // Registers the button with the progress-button library so showProgress and hideProgress
        // can be used on it. This runs on every click.
        bindProgressButton(binding.registerBtn)

        // Joining fetches the meeting details first. A response with no itemId launches nothing,
        // and an error shows a generic toast.
        if (buttonLabel == mApp.getSpString(R.string.join_now, "join_now")) {
            CategoryDataLoader.fetchZoomMeeting(itemId, object : CategoryDataLoader.ZoomMeetingCallback {
                override fun onResponse(response: ZoomMeetingResponse) {
                    itemId?.let { id ->
                        launchLiveMeeting(id, response)
                    }
                }

                override fun onError(error: ApiError?) {
                    Toast
                        .makeText(
                            applicationContext,
                            mApp.getSpString(
                                R.string.somethingwentwrong,
                                "somethingwentwrong"
                            ),
                            Toast.LENGTH_LONG
                        )
                        .show()
                }
            })
        } else if (buttonLabel == mApp.getSpString(
                R.string.watch_recording,
                "watch_recording"
            )
        ) {
            // The recording is played as an HLS stream. The URL carries the item id plus the
            // session token, user id and organisation id as query parameters.
            val i = Intent(this, ExoPlayerActivity::class.java)
            i.data = Uri.parse(
                api.client.ApiClient.BASE_URL + "livesession/$itemId/index.m3u8" +
                        "?mobile=mobile" +
                        "&os=android" +
                        "&authToken=${mApp.sessionId}" +
                        "&userId=${mApp.userId}" +
                        "&orgId=${mApp.organisationId}"
            )
            i.putExtra("FORCE_VIDEO_COMPLETION", false)
            i.putExtra("IS_DOWNLOADED", false)
            i.putExtra("INDEX", "disable")
            i.putExtra("IS_COMPLETED", false)
            i.putExtra("COURSE_ID", "")
            i.putExtra("COURSE_TYPE", "")
            i.putExtra("SEEK_TO", 0)
            i.putExtra("ITEM_TITLE", title)
            i.putExtra("IS_SAMPLE", false)
            i.putExtra("ALLOW_DISCUSSION", false)
            i.putExtra("ITEM_DESCRIPTION", "")
            i.putExtra("ALLOW_WATER_MARK", true)
            i.putExtra("ITEM_ID", itemId)
            i.putExtra("IS_ITEM_DOWNLOADED", false)
            i.putExtra("IS_ITEM_DOWNLOADABLE", false)
            i.putExtra("is_live_session", true)
            i.action = "com.google.android.exoplayer.demo.action.VIEW"
            startActivity(i)
        } else if (buttonLabel == mApp.getSpString(
                R.string.join_waiting_room,
                "join_waiting_room"
            )
        ) {
            // Before the session starts, the waiting-room label only shows a toast.
            Toast.makeText(
                applicationContext,
                mApp.getSpString(
                    R.string.you_will_be_able_to_join_the_webinar_once_it_is_started,
                    "you_will_be_able_to_join_the_webinar_once_it_is_started"
                ),
                Toast.LENGTH_LONG
            ).show()
        } else if (buttonLabel == mApp.getSpString(
                R.string.claim_invite_to_community,
                "claim_invite_to_community"
            )
        ) {
            startActivity(Intent(this, MessageActivity::class.java))
        } else if (buttonLabel == mApp.getSpString(
                R.string.claim_free_seat,
                "claim_free_seat"
            )
            || buttonLabel == mApp.getSpString(
                R.string.access_free_recording,
                "access_free_recording"
            )
        ) {
            // Guests are sent to the login sheet. For logged-in users the button shows a spinner
            // and is disabled until the claim returns, which blocks repeat submissions.
            if (isLoggedIn) {
                binding.registerBtn.isPressed = true
                binding.registerBtn.showProgress {
                    progressColor = Color.WHITE
                    gravity = 2
                }
                binding.registerBtn.isEnabled = false
                CategoryDataLoader.claimFreeSeat(
                    itemId,
                    sessionUtility.authToken,
                    object : CategoryDataLoader.ClaimCallback {
                        override fun onSuccess(response: String) {
                            sessionUtility.loginSource = "loggedIn"
                                val json = JSONObject(response)
                                // A response with an ORDERID counts as a seat claimed. The user is
                                // marked registered, the label is recomputed for the registered
                                // state, and the button is either hidden or relabelled with the
                                // order sheet shown.
                                if (json.has("ORDERID")) {
                                    updateUserRegistered(true)
                                    val label = LiveSessionHelper.resolveButtonLabel(
                                        mApp,
                                        recordingCompleted,
                                        isPaid,
                                        true,
                                        priceText,
                                        sessionStatus,
                                        startTimeMillis
                                    )
                                    binding.registeredLabel.visibility = View.VISIBLE
                                    if (label == mApp.getSpString(com.paytm.pgsdk.R.string.hide, "hide")) {
                                        binding.registerBtn.hideProgress("")
                                        binding.registerBtn.visibility = View.GONE
                                        binding.hurryUpLabel.visibility = View.GONE
                                    } else {
                                        binding.registerBtn.hideProgress(label)
                                        showOrderBottomSheet(
                                            json.getString("ORDERID"),
                                            label
                                        )
                                    }
                                } else if (json.has("message")) {
                                    Toast
                                        .makeText(
                                            applicationContext,
                                            json.getString("message"),
                                            Toast.LENGTH_LONG
                                        )
                                        .show()
                                    binding.registerBtn.hideProgress(buttonLabel)
                                }
                            binding.registerBtn.isPressed = false
                            binding.registerBtn.isEnabled = true
                        }

                        // On a failed call the button is restored and re-enabled before the
                        // generic toast is shown.
                        override fun onError(error: ApiError?) {
                            binding.registerBtn.hideProgress(buttonLabel)
                            binding.registerBtn.isPressed = false
                            binding.registerBtn.isEnabled = true
                            Toast
                                .makeText(
                                    applicationContext,
                                    mApp.getSpString(
                                        R.string.somethingwentwrong,
                                        "somethingwentwrong"
                                    ),
                                    Toast.LENGTH_LONG
                                )
                                .show()
                        }
                    }
                )
            } else {
                showLoginSheet()
            }
        } else if (buttonLabel == mApp.getLocalizedFormat(
                R.string.paid_registration_label,
                "paid_registration_label",
                priceText
            )
            || buttonLabel == mApp.getLocalizedFormat(
                R.string.paid_recording_label,
                "paid_recording_label",
                priceText
            )
        ) {
            // Paid labels carry the formatted price, so they match only when the helper built them
            // from the same priceText.
            startCheckout()
        } else if (buttonLabel == mApp.getSpString(
                R.string.get_notified_for_upcoming_session,
                "get_notified_for_upcoming_session"
            )
        ) {
            // The notify action opens messages for logged-in users and the login sheet for guests.
            if (isLoggedIn) {
                startActivity(Intent(this, MessageActivity::class.java))
            } else {
                showLoginSheet()
            }
        }
    }

    /**
     * Picks a payment gateway and key whose currency matches the session currency. It tries the
     * country's multi-currency entry first, then the default gateway. If neither matches, it shows
     * a message and stops before building the order.
     */
    private fun startCheckout() {
        val countryIsoCode = sessionUtility.countryIsoCode
        var currencyCode: String? = sessionUtility.currencyCode
        val apiBaseConfig = sessionUtility.apiBaseConfig
        var gatewayName = ""
        var gatewayKey: String? = null
        var currencyFound = false

        var selectedGatewayCurrency: String? = null
        // A country entry is used only when multi-currency support is on and the config has an
        // entry for the user's country ISO code.
        if (apiBaseConfig.optBoolean("multiCurrencySupport", false) &&
            apiBaseConfig.has("multiCurrencyValues") &&
            apiBaseConfig.getJSONObject("multiCurrencyValues").has(countryIsoCode)
        ) {
            selectedGatewayCurrency =
                apiBaseConfig.getJSONObject("multiCurrencyValues")
                    .getJSONObject(countryIsoCode)
                    .getString("currencyCode")
        }

        // The country entry must use the session's own currency. For example, an entry in "USD"
        // matches only a session priced in "USD".
        if (selectedGatewayCurrency != null && selectedGatewayCurrency == liveSessionCurrency) {
            currencyCode = selectedGatewayCurrency
            gatewayName =
                apiBaseConfig.getJSONObject("multiCurrencyValues")
                    .getJSONObject(countryIsoCode)
                    .getString("paymentGateway")

            if (gatewayName.isNotEmpty()) {
                // The feature flag decides where the key comes from: the top-level config or the
                // per-country "countryPG" object.
                if (sessionUtility.isFeatureEnabled("graphyPG")) {
                    if (gatewayName.equals("stripe", ignoreCase = true)) {
                        gatewayKey = apiBaseConfig.getString("stripePubKey")
                    } else if (gatewayName.equals("razorpay", ignoreCase = true)) {
                        gatewayKey = apiBaseConfig.getString("razorpayKeyId")
                    }
                } else {
                    val countryPg =
                        apiBaseConfig.getJSONObject("countryPG")
                            .getJSONObject(countryIsoCode)
                    if (gatewayName.equals("stripe", ignoreCase = true)) {
                        gatewayKey = countryPg.getString("stripePubKey")
                    } else if (gatewayName.equals("razorpay", ignoreCase = true)) {
                        gatewayKey = countryPg.getString("razorpayKeyId")
                    }
                }
                // The currency counts as found once any gateway name is present. A name other than
                // the two handled leaves gatewayKey null.
                currencyFound = true
            }
        }

        if (!currencyFound) {
            gatewayName = apiBaseConfig.optString("paymentGateway", "")
            // The fallback default gateway applies only when the user's session currency already
            // equals the session's currency.
            if (gatewayName.isNotEmpty() && currencyCode == liveSessionCurrency) {
                if (gatewayName.equals("stripe", ignoreCase = true)) {
                    gatewayKey = apiBaseConfig.getString("stripePubKey")
                } else if (gatewayName.equals("razorpay", ignoreCase = true)) {
                    gatewayKey = apiBaseConfig.getString("razorpayKeyId")
                }
                currencyFound = true
            }
        }

        if (!currencyFound) {
            PriceFormatter.showMessage(
                mApp.getSpString(R.string.pgmissing, "pgmissing")
            )
            return
        }

        // Serialized cart item for the order screen. The title is reused as the description and
        // the quantity is fixed at one.
        val item = JSONObject()
        item.put("type", "livesession")
        item.put("price", price)
        item.put("mrp", mrp)
        item.put("discount", discount.toString())
        item.put("id", itemId)
        item.put("title", title)
        item.put("description", title)
        item.put("isSubscription", false)
        item.put("quantity", "1")

        val entity = ShoppingCartOrderEntity()
        entity.itemJsonObject = item.toString()
        entity.discount = discount.toString()
        entity.itemName = title
        entity.mrp = mrp
        entity.subTotal = price.toString()
        entity.itemId = itemId
        entity.itemType = "livesession"
        entity.courseType = ""
        entity.thumbnailUrl = coverPath
        entity.publisher = ""
        entity.title = title
        entity.category = ""
        entity.setHasPhysicalGoods(false)

        // This assigns the activity's own intent property, then uses it to start the order screen.
        // finish() then closes this landing page.
        intent = Intent(this, OrderDetailsActivity::class.java)
        intent.putExtra("ITEM", entity)
        intent.putExtra("PAYMENT_GATEWAY", gatewayName)
        intent.putExtra("currency_code", currencyCode)
        intent.putExtra("CURRENCY_SYMBOL", currencySymbol)
        intent.putExtra("payment_gateway_key", gatewayKey)
        startActivity(intent)
        finish()
    }

    /**
     * Without an itemId no sheet is created and nothing is shown.
     */
    private fun showLoginSheet() {
        val sheet = itemId?.let { id -> LoginBottomSheet.newInstance(id, false) }
            ?.apply { setListener(this@LiveSessionsLandingPageActivity) }
        sheet?.show(supportFragmentManager, sheet.tag)
    }

    /**
     * The payment link is chosen from the label, and the sheet title is the localized order-id
     * string formatted with the id.
     */
    private fun showOrderBottomSheet(orderId: String, buttonLabel: String) {
        val paymentLink =
            LiveSessionHelper.resolvePaymentLink(mApp, buttonLabel)
        val sheetTitle = mApp.getSpString(R.string.order_id, "order_id", orderId)
        val sheet = ConfirmationBottomSheet.newInstance(sheetTitle, buttonLabel, paymentLink)
        sheet.setListener(this)
        sheet.show(supportFragmentManager, sheet.tag)
    }

    /**
     * Only the presence of the trigger and sheet extras matters, not their values. Both are read
     * before the first fetch result can arrive.
     */
    private fun init() {
        itemId = intent.getStringExtra("ITEM_ID")
        if (intent != null && intent.hasExtra("trigger_registration")) {
            triggerRegistration = true
        }
        if (getIntent() != null && getIntent().hasExtra("show_bottom_sheet")) {
            showBottomSheet = true
            orderId = getIntent().getStringExtra("ORDER_ID")
        }
    }

    private fun setListeners() {
        binding.backBtn.setOnClickListener { onBackPressed() }
        // A pull re-sends the fetch. render stops the spinner when the next state arrives.
        binding.swipeRefresh.setOnRefreshListener { fetchLiveSession() }
    }

    /**
     * Results come back through render. The login flag is passed so the server can report
     * registration state.
     */
    private fun fetchLiveSession() {
        viewModel.dispatch(
            LiveSessionAction.Fetch(sessionUtility.isLoggedIn, itemId)
        )
    }

    private fun setLabels() {
        binding.hostsLabel.text = mApp.getSpString(R.string.more_about_the_host, "more_about_the_host")
        binding.testimonialsLabel.text = mApp.getSpString(R.string.testimonials, "testimonials")
        binding.outcomeLabel.text = mApp.getSpString(R.string.outcome_label, "outcome_label")
        binding.aboutLabel.text = mApp.getSpString(R.string.about_this_webinar, "about_this_webinar")
        binding.registeredLabel.text = mApp.getSpString(R.string.registered_label, "registered_label")
        // Placeholder chip text. bindSession or the helper replaces it once the session loads.
        binding.genericChip.text = mApp.getSpString(R.string.webinar_will_begin_soon, "webinar_will_begin_soon")
    }

    // Actions from CTAs / bottom sheet / external components

    override fun onConfirm(buttonLabel: String) {
        // The sheet supplies its own label, which goes through the same dispatcher as a button
        // click using the current field values.
        handleRegisterClick(
            sessionUtility.isLoggedIn,
            recordingCompleted,
            isPaid,
            isUserRegistered,
            priceText!!,
            sessionStatus ?: "",
            startTimeMillis,
            buttonLabel
        )
    }

    /**
     * Changes only the flag. The click listener reads it on the next click.
     */
    fun updateUserRegistered(registered: Boolean) {
        isUserRegistered = registered
    }

    /**
     * Uses the external link opener if one exists. Otherwise it opens an in-app WebviewActivity
     * with the given title.
     */
    override fun openLink(url: String, title: String) {
        val externalLinkOpener = AppUtils.getExternalLinkOpener(this@LiveSessionsLandingPageActivity)
        if (externalLinkOpener != null) {
            externalLinkOpener.launchUrl(
                this@LiveSessionsLandingPageActivity,
                Uri.parse(url)
            )
        } else {
            val intent2 = Intent(
                this@LiveSessionsLandingPageActivity,
                WebviewActivity::class.java
            )
            intent2.putExtra("TITLE", title)
            intent2.putExtra("URL", url)
            startActivity(intent2)
        }
    }

    /**
     * The extras tell the login flow the source, the item and the tab to return to. This screen
     * then finishes.
     */
    override fun openLoginScreen() {
        val intent = Intent(this@LiveSessionsLandingPageActivity, LoginActivity::class.java)
        intent.putExtra("IS_CART_READY", "false")
        intent.putExtra("source", "livesession")
        intent.putExtra("sourceId", itemId)
        intent.putExtra("GO_TO_TAB", "LIVE_SESSIONS")
        startActivity(intent)
        finish()
    }

    /**
     * Same as openLoginScreen, with an extra flag that selects email OTP login.
     */
    override fun openEmailLoginScreen() {
        val intent = Intent(
            this@LiveSessionsLandingPageActivity,
            EmailPhoneLoginActivity::class.java
        )
        intent.putExtra("IS_CART_READY", "false")
        intent.putExtra("source", "livesession")
        intent.putExtra("sourceId", itemId)
        intent.putExtra("GO_TO_TAB", "LIVE_SESSIONS")
        intent.putExtra("is_login_with_email_otp", true)
        startActivity(intent)
        finish()
    }

    /**
     * The order matters. The binding must exist before observeViewState can deliver states to
     * render, and init must set itemId before fetchLiveSession dispatches it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currencySymbol =
            SessionUtility.getInstance(this).currencySymbol ?: resources.getString(R.string.currency_symbol)
        binding = ProcessedStats.inflate(layoutInflater)
        setContentView(binding.root)
        observeViewState()
        setLabels()
        init()
        setListeners()
        fetchLiveSession()
    }

    /**
     * The tooltip hides after 3000 ms or on tap, and sits below the anchor view.
     */
    private fun showLapsedTooltip() {
        ViewTooltip.on(
            this, binding.tooltipAnchor
        ).autoHide(true, 3000)
            .color(resources.getColor(R.color.textColorPrimary))
            .corner(30).clickToHide(true)
            .position(ViewTooltip.Position.BOTTOM).withShadow(false)
            .text(
                mApp.getSpString(
                    R.string.lapsed_session_tooltip_text,
                    "lapsed_session_tooltip_text"
                )
            )
            .show()
    }

    /**
     * Sessions of type "webinarV2" open DyteLiveClassActivity. All other sessions open
     * ZoomLiveClassActivity.
     */
    private fun launchLiveMeeting(itemId: String, meetingDetails: ZoomMeetingResponse) {
        if (!type.isNullOrEmpty() && type == "webinarV2") {
            launchDyte(itemId, meetingDetails)
        } else {
            launchZoom(itemId, meetingDetails)
        }
    }

    /**
     * Only the URL, the participant auth token and the item id come from the session. The other
     * extras are fixed defaults.
     */
    private fun launchDyte(itemId: String, meetingDetails: ZoomMeetingResponse) {
        val i = Intent(this, DyteLiveClassActivity::class.java)
        i.putExtra("URL", meetingDetails.url)
        i.putExtra("COURSE_ID", "")
        i.putExtra("COURSE_TYPE", "")
        i.putExtra("ITEM_TITLE", "")
        i.putExtra("TITLE", "")
        i.putExtra("TIME_TO_LIVE", 0)
        i.putExtra("IS_STREAM_ENDED", false)
        i.putExtra("PRE_LIVE_MESSAGE", "")
        i.putExtra("POST_LIVE_MESSAGE", "")
        i.putExtra("START_DATE", "")
        i.putExtra("DYTE_PARTICIPANT_AUTH_TOKEN", meetingDetails.dyteAuthToken)
        i.putExtra("IS_LIVE", true)
        i.putExtra("ITEM_ID", itemId)
        startActivity(i)
    }

    /**
     * Passes the meeting id, password, JWT and SDK key and secret from the response. The other
     * extras are fixed defaults, matching the other launcher.
     */
    private fun launchZoom(itemId: String, meetingDetails: ZoomMeetingResponse) {
        val i = Intent(this, ZoomLiveClassActivity::class.java)
        i.putExtra("URL", meetingDetails.url)
        i.putExtra("COURSE_ID", "")
        i.putExtra("COURSE_TYPE", "")
        i.putExtra("ITEM_TITLE", "")
        i.putExtra("TITLE", "")
        i.putExtra("TIME_TO_LIVE", 0)
        i.putExtra("IS_STREAM_ENDED", false)
        i.putExtra("PRE_LIVE_MESSAGE", "")
        i.putExtra("POST_LIVE_MESSAGE", "")
        i.putExtra("START_DATE", "")
        i.putExtra("ZOOM_MEETING_ID", meetingDetails.meetingId)
        i.putExtra("ZOOM_PASSWORD", meetingDetails.meetingPassword)
        i.putExtra("IS_ZOOM_NATIVE", true)
        i.putExtra("IS_LIVE", true)
        i.putExtra("ZOOM_JWT_TOKEN", meetingDetails.jwtToken)
        i.putExtra("KEY", meetingDetails.sdkkey)
        i.putExtra("SECRET", meetingDetails.sdksecret)
        i.putExtra("ITEM_ID", itemId)
        startActivity(i)
    }
}
