/*
 * Shows the confirmation screen after a payment and routes the user onward when they tap the
 * action button. onCreate reads the website-v2 flag, fills the static texts, then initViews
 * branches on login state. Logged-in users get a button to home, and a membership purchase also
 * reloads data. Guests have the "USER_JSON" extra parsed into name, email and phone fields, which
 * navigateAfterCheckout later uses to pick SSO, email-OTP login, account creation or plain login.
 * A purchase event goes to Analytics2 on creation, and onStop may call buildCreateAccountIntent to
 * save the sign-up payload in sessionUtility.
 */
package com.galridex.reader.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import api.client.ApiClient
import databinding.CheckoutV2PostPaymentBinding
import app.common.Analytics2
import app.common.BundleKeys.INSTANCE as BundleKeys
import app.common.CategoryDataLoader
import app.common.CourseNavigator
import app.common.PriceFormatter
import app.errors.ApiError
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.onboarding.activities.CreateNewAccountActivity
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity
import com.galridex.reader.onboarding.activities.LoginActivity
import com.spbmacademy.courses.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class CheckoutV2PostPaymentActivity : BaseActivity() {

    private lateinit var binding: CheckoutV2PostPaymentBinding

    /**
     * Set true in initViews only when USER_JSON has "password" and website v2 is off; it selects
     * the create-account route and the save in onStop.
     */
    private var hasPassword: Boolean = false

    /**
     * Filled only for guests in initViews; performLogin uses it with !!, so it must be called only
     * after a successful parse.
     */
    private var userJson: JSONObject? = null
    private var email: String? = null
    private var phoneNumber: String? = null
    private var userName: String? = null
    /**
     * Taken from the "item_id" of the "ITEMS" bundle and passed on as "COURSE_ID"; stays null if
     * that bundle or key is absent.
     */
    private var courseId: String? = null

    /**
     * Read in onCreate before initViews, which branches on it, so that order must stay.
     */
    private var websiteV2Enabled = false

    private val TAG = "CheckoutV2PostPaymentActi"

    /**
     * One object reused across calls; put replaces existing keys, so calling
     * buildCreateAccountIntent from both onStop and the click refreshes the values instead of
     * piling them up.
     */
    private val userPayload = JSONObject()

    /**
     * Builds the CreateNewAccountActivity intent and, as a side effect, stores the payload and
     * this screen's extras in sessionUtility, even when the intent is never started (as from
     * onStop).
     */
    private fun buildCreateAccountIntent(): Intent {
        userPayload.put("email", email)
        userPayload.put("type", "external")
        userPayload.put("role", "student")
        userPayload.put("fname", userName)
        userPayload.put("signUp", "true")

        if (sessionUtility.utmSource.isNotEmpty()) {
            userPayload.put("utmSource", sessionUtility.utmSource)
        }

        val intent = Intent(this, CreateNewAccountActivity::class.java).apply {
            // All incoming extras are copied first, so the putExtra calls below override any keys
            // they share.
            putExtras(this@CheckoutV2PostPaymentActivity.intent)
            putExtra("USER_OBJ", userPayload.toString())
            putExtra("IS_POST_PAYMENT", true)
            putExtra("PHONE_NUMBER", phoneNumber)
            putExtra("COURSE_ID", courseId)
            // The community chat tab is chosen only when the "community" feature and the
            // membership extra are both true; a membership purchase with the feature off still
            // lands on "LIBRARY".
            putExtra(
                "GO_TO_TAB",
                if (sessionUtility.isFeatureEnabled("community") && intent.getBooleanExtra(BundleKeys.isMembership, false)
                ) "COMMUNITY_CHAT" else "LIBRARY"
            )

            if (websiteV2Enabled) {
                putExtra("EMAIL_ID", email)
            }
        }

        sessionUtility.setPostCheckoutV2UserJson(userPayload)
        sessionUtility.setPostCheckoutExtras(intent.extras)

        return intent
    }

    private fun initViews() {
        // The raw "SUB_TOTAL" string extra goes through PriceFormatter for display.
        binding.subTotalText.text = PriceFormatter.format(intent.getStringExtra("SUB_TOTAL"))

        // Any failure reading the bundle is swallowed, leaving courseId null.
        try {
            intent.getBundleExtra("ITEMS")?.let {
                courseId = it.getString("item_id")
            }
        } catch (e: Exception) {
            // Ignored
        }

        if (sessionUtility.isLoggedIn()) {
            binding.actionButton.text =
                if (sessionUtility.isFeatureEnabled("community") && intent.getBooleanExtra(BundleKeys.isMembership, false)
                    ) applicationLevel.getLocalizedString(R.string.open_community, "open_community"
                ) else applicationLevel.getLocalizedString(R.string.view_my_courses, "view_my_courses")

            // For a membership purchase the progress indicator is shown and data reloaded;
            // LoginCallback hides the indicator on both success and error.
            if (intent.getBooleanExtra(BundleKeys.isMembership, false)) {
                CourseNavigator.showProgress(this)
                CategoryDataLoader.loadData(LoginCallback())
            }
        } else {
            binding.actionButton.text = applicationLevel.getLocalizedString(R.string.lets_get_started, "lets_get_started")
            try {
                // Without USER_JSON the method returns early: name, email and phone stay null,
                // hasPassword stays false and the button keeps "lets_get_started".
                userJson = intent.getStringExtra("USER_JSON")?.let { JSONObject(it) } ?: return

                if (userJson!!.has("userName")) {
                    userName = userJson!!.getString("userName")
                }

                // Email falls back to "userEmail"; if neither key exists, getString throws, the
                // catch returns, and the phone and password steps are skipped.
                email = if (userJson!!.has("email")) {
                    userJson!!.getString("email")
                } else {
                    userJson!!.getString("userEmail")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                return
            }

            try {
                // Keys are tried in order "phone", "preCheckoutPhone", "userPhone"; if none exists
                // the exception is swallowed and phoneNumber stays null.
                phoneNumber = when {
                    userJson!!.has("phone") -> userJson!!.getString("phone")
                    userJson!!.has("preCheckoutPhone") -> userJson!!.getString("preCheckoutPhone")
                    else -> userJson!!.getString("userPhone")
                }
            } catch (exception: Exception) {
            }

            try {
                // A password in the payload triggers an immediate background login unless website
                // v2 is on; in that case the password is ignored and the button reads "login".
                if (userJson!!.has("password") && !websiteV2Enabled) {
                    hasPassword = true
                    binding.actionButton.text = applicationLevel.getLocalizedString(R.string.lets_get_started, "lets_get_started")
                    performLogin()
                } else {
                    hasPassword = false
                    binding.actionButton.text = applicationLevel.getLocalizedString(R.string.login, "login")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Logged-in users go to HomeActivity on the chosen tab; others get an SSO, email-OTP,
     * create-account or login screen, in that priority.
     */
    private fun navigateAfterCheckout() {
        if (sessionUtility.isLoggedIn()) {
            val homeActivityIntent = Intent(this, HomeActivity::class.java)
            // CLEAR_TASK together with NEW_TASK clears the existing task, so HomeActivity becomes
            // its root.
            homeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            homeActivityIntent.putExtra("COURSE_ID", courseId)
            homeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            if (sessionUtility.isFeatureEnabled("community") && intent.getBooleanExtra(BundleKeys.isMembership, false)) {
                homeActivityIntent.putExtra("GO_TO_TAB", "COMMUNITY_CHAT")
            } else {
                homeActivityIntent.putExtra("GO_TO_TAB", "LIBRARY")
            }

            finish()
            startActivity(homeActivityIntent)
        } else {
            // SSO takes precedence: with "ssoEnabled" true, website v2 and hasPassword are not
            // consulted. The NEW_TASK and CLEAR_TASK flags added further down apply only to the
            // non-SSO intents.
            val targetIntent = if (sessionUtility.getBoolean("ssoEnabled", false)) {
                Intent(this, SSOActivity::class.java).apply {
                    putExtra("IS_CART_READY", false)
                    if (sessionUtility.isFeatureEnabled("community") && intent.getBooleanExtra(BundleKeys.isMembership, false)
                    ) {
                        putExtra("GO_TO_TAB", "COMMUNITY_CHAT")
                    } else {
                        putExtra("GO_TO_TAB", "LIBRARY")
                    }
                    putExtra("URL", sessionUtility.getString("ssoLoginUrl"))
                }
            } else {
                (if (websiteV2Enabled) {
                    // With website v2 the user signs in by email OTP, with the email from
                    // USER_JSON prefilled and sign-up off.
                    Intent(this, EmailPhoneLoginActivity::class.java).apply {
                        putExtra("is_login_with_email_otp", true)
                        putExtra("is_from_login_page", false)
                        putExtra("IS_POST_PAYMENT", true)
                        putExtra("SHOW_NAME_FIELD", false)
                        putExtra("EMAIL_ID", email)
                        putExtra("COURSE_ID", courseId)
                        putExtra("IS_SIGN_UP", false)

                        if (sessionUtility.isFeatureEnabled("community") && intent.getBooleanExtra(BundleKeys.isMembership, false)) {
                            putExtra("GO_TO_TAB", "COMMUNITY_CHAT")
                        } else {
                            putExtra("GO_TO_TAB", "LIBRARY")
                        }
                    }
                } else if (hasPassword) {
                    // Reuses the create-account intent, which also persists the payload.
                    buildCreateAccountIntent()
                } else {
                    Intent(this, LoginActivity::class.java).apply {
                        putExtra("IS_POST_PAYMENT", true)
                        putExtra("EMAIL_ID", email)
                        putExtra("COURSE_ID", courseId)
                        if (sessionUtility.isFeatureEnabled("community") && intent.getBooleanExtra(BundleKeys.isMembership, false)
                        ) {
                            putExtra("GO_TO_TAB", "COMMUNITY_CHAT")
                        } else {
                            putExtra("GO_TO_TAB", "LIBRARY")
                        }
                        putExtra("IS_SIGN_UP", false)
                    }
                }).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
            }

            startActivity(targetIntent)
            finish()
        }
    }

    /**
     * The signature matches View.OnClickListener so it can be passed as a method reference; the
     * view is unused.
     */
    private fun onButtonClick(view: View): Unit = navigateAfterCheckout()

    private fun performLogin() {
        // Credentials are saved in sessionUtility before the login call; the email string is
        // stored through setPhoneNumber.
        sessionUtility.savePassword(userJson!!.getString("password"))
        sessionUtility.setPhoneNumber(email.toString().trim())

        // Shows progress on the main thread, runs ApiClient.doLogin on IO, and hides progress on
        // the main thread whether or not the login threw, since exceptions are only printed.
        CoroutineScope(Dispatchers.Main).launch {
            CourseNavigator.showProgress(this@CheckoutV2PostPaymentActivity)

            withContext(Dispatchers.IO) {
                try {
                    ApiClient.doLogin()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // When the login is completed, we will hide the loading
                withContext(Dispatchers.Main) {
                    CourseNavigator.hideProgress()
                }
            }
        }
    }

    private fun setupTexts() {
        binding.keepLearningText.text = applicationLevel.getLocalizedString(R.string.keep_learning_keep_growing, "keep_learning_keep_growing")
        binding.receivedText.text = applicationLevel.getLocalizedString(R.string.has_been_successfully_received, "has_been_successfully_received")
        // The "ORDER_ID" extra is formatted into the localized "order_id" string.
        binding.orderIdText.text =
            applicationLevel.getLocalizedFormat(R.string.order_id, "order_id", intent.getStringExtra("ORDER_ID"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = CheckoutV2PostPaymentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        websiteV2Enabled = sessionUtility.getUiConfigFlag("UIConfig", "websiteV2", false)

        setupTexts()
        initViews()

        binding.actionButton.setOnClickListener(this::onButtonClick)

        // Analytics Tracking
        val bundles = Array(1) { intent.getBundleExtra("ITEMS") }
        // value is the payable amount as text, for example 499.0 becomes "499.0", and "0.0" when
        // the extra is missing. paidWithWallet is passed as true on every call.
        Analytics2.trackPurchase(
            items = bundles,
            currencyCode = sessionUtility.language,
            value = intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0).toString(),
            coupon = null,
            transactionId = intent.getStringExtra("ORDER_ID"),
            paidWithWallet = true,
            authUser = null,
            membership_id = intent.getStringExtra(BundleKeys.membershipId),
            courseId = intent.getStringExtra(BundleKeys.courseId),
            packageId = intent.getStringExtra(BundleKeys.packageId),
            itemType = intent.getStringExtra(BundleKeys.itemPurchasedType),
            finalPrice = intent.getDoubleExtra(BundleKeys.finalPrice, 0.0),
            amountSaved = intent.getDoubleExtra(BundleKeys.amountSaved, 0.0),
            walletUsed = intent.getBooleanExtra(BundleKeys.walletCoinsApplied, false),
            promoCodeUsed = intent.getBooleanExtra(BundleKeys.promoCodeApplied, false),
            paymentType = intent.getStringExtra(BundleKeys.planType)
        )
    }

    override fun onStop() {
        // When the user leaves with a password-based or website-v2 flow, the sign-up payload and
        // extras are stored even if the button was never tapped.
        if (hasPassword || websiteV2Enabled) {
            buildCreateAccountIntent()
        }
        super.onStop()
    }

    /**
     * A nested, non-inner class, so it holds no reference to the activity. Both outcomes hide the
     * progress indicator, and success also runs a background login.
     */
    class LoginCallback : CategoryDataLoader.Callback {
        override fun onSuccess(userData: String) {
            CourseNavigator.hideProgress()
            // A plain thread runs doLogin off the main thread; only JSONException is caught there.
            val thread = Thread {
                performBackgroundSync()
            }
            thread.start()
        }

        override fun onError(error: ApiError) {
            CourseNavigator.hideProgress()
        }

        private fun performBackgroundSync() {
            try {
                ApiClient.doLogin()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
