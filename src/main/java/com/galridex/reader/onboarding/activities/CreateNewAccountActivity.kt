/*
 * Runs a sign-up screen that validates name, email and password and then either registers a new
 * user, logs in an existing one, or completes a sign-up that was started during checkout. onCreate
 * reads intent extras and session data into fields, and submitForm chooses a path from the
 * postPayment flag and from whether the cart declares required custom fields. Results arrive
 * through render as view-model states. The auth success branch stores the session, prepares the
 * per-user download folder and routes onward. The fields userJson, postPayment, goToTab and
 * courseWebUrl are set in init and read later by submit, render and navigation.
 */
package com.galridex.reader.onboarding.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.viewModels
import com.google.gson.Gson
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.BillingDetailsActivity
import com.galridex.reader.activity.SSOActivity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.mvi.BaseMviActivity
import com.spbmacademy.courses.R
import bindings.CreateNewAccountBinding
import dialogs.AppAlertDialogBuilder
import utils.AppUtils
import app.common.Analytics2
import app.common.CategoryDataLoader
import app.common.DownloadUtils
import utils.GenUtil
import app.common.PriceFormatter
import app.errors.ApiError
import signup.EmailPhoneIntent
import signup.EmailPhoneViewModel
import signup.EmailPhoneViewState
import signup.AuthResultState
import signup.LoginModel
import signup.LoginResultState
import signup.PhoneVerifyResultState
import signup.UserCheckResultState
import models.UserProfileFieldsResponse
import models.UserModelResponse
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * An MVI activity: clicks and callbacks dispatch EmailPhoneIntent values to the view model, and
 * every EmailPhoneViewState it publishes is drawn by render.
 */
class CreateNewAccountActivity : BaseMviActivity<EmailPhoneViewState, EmailPhoneIntent, EmailPhoneViewModel>() {

    lateinit var binding: CreateNewAccountBinding
    /**
     * True when this sign-up continues a purchase, either from the IS_POST_PAYMENT extra or from a
     * checkout sign-up restored from the session.
     */
    private var postPayment: Boolean = false
    /**
     * The user object carried through checkout; it starts empty, is replaced from USER_OBJ or the
     * session, and submitForm adds email, fname, password and checkoutV2.
     */
    private var userJson: JSONObject = JSONObject()
    /**
     * Kept as the raw IS_CART_READY string; only the exact value "true" routes to billing after
     * sign-up.
     */
    private var cartReady: String? = null
    private var bookEntityFlag = false
    private var goToTab: String? = null
    /**
     * Parsed from the session cart JSON; its fields list says whether required custom fields must
     * be filled before sign-up.
     */
    private var cartResponse: UserProfileFieldsResponse? = null
    private var courseWebUrl: String? = null

    /**
     * Renames the JVM getter of this delegated property so that it does not clash with the
     * getViewModel() override below.
     */
    @get:JvmName("emailPhoneViewModel") private val viewModel: EmailPhoneViewModel by viewModels()
    override fun getViewModel(): EmailPhoneViewModel = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeViewState()
        binding = CreateNewAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // init must run before prefillEmail, because prefillEmail reads the postPayment and
        // userJson values that init sets.
        init()

        prefillEmail()
        bindClickListeners()
    }

    override fun render(viewState: EmailPhoneViewState) {
        // Each sub-state is checked independently, so a single view state can update several parts
        // of the screen in one render call.
        viewState.authState?.let { authState ->
            when (authState) {
                is AuthResultState.Loading -> binding.loading.progress.visibility = View.VISIBLE
                is AuthResultState.Done -> binding.loading.progress.visibility = View.GONE
                is AuthResultState.Success -> {
                    binding.loading.progress.visibility = View.GONE
                    // A null parse result skips the whole block, so nothing is stored and no
                    // navigation happens.
                    Gson().fromJson(authState.json, UserModelResponse::class.java)?.apply {
                        sessionUtility.setUserModelId(userId)
                        sessionUtility.saveSessionToken(authState.json)
                        Analytics2.reset()
                        Analytics2.identify("email", binding.referralInput.text.toString(), binding.marketingConsent.isChecked)

                        // This runs after the session token and user id above are saved. The
                        // activity is marked finishing here, but the rest of this block still
                        // executes.
                        AppUtils.clearSession(this@CreateNewAccountActivity)
                        finish()
                        if (app.isSegmentEnabled()) {
                            Analytics.with(this@CreateNewAccountActivity).identify(app.userId, Traits().putEmail(sessionUtility.email).putName(sessionUtility.getTraitString("fname")).putPhone(sessionUtility.getTraitString("phone")).putCreatedAt(AppUtils.formatDate(System.currentTimeMillis(), "dd/MM/yyyy hh:mm aaa")), null)
                            Analytics.with(this@CreateNewAccountActivity).track("user_sign_in", Properties().putValue("userId", app.userId).putValue("createdAt", AppUtils.formatDate(System.currentTimeMillis(), "dd/MM/yyyy hh:mm aaa")).putValue("deviceCategory", sessionUtility.getStringValue("device_category")).putValue("deviceType", "Android"))
                        }
                        // An empty stored path means no download folder is set up yet, so one is
                        // built from the device download directory plus the user id.
                        var filePath: String = sessionUtility.downloadPath("")
                        if (filePath.isEmpty()) {
                            var basePath = DownloadUtils.getDownloadDirectory(this@CreateNewAccountActivity)
                            // Switches to the dot-prefixed folder name, for example
                            // "/storage/x/Download" becomes "/storage/x/.Download", unless the
                            // path already contains ".Download".
                            if (!basePath.contains(".Download")) basePath = basePath.replace("Download", ".Download")
                            filePath = "$basePath/" + app.userId
                            val location = File(filePath)
                            if (location.exists()) {
                                // The stored download path and download state are reset only when
                                // the existing user folder was actually deleted.
                                val deleted = AppUtils.deleteDirectory(location)
                                if (deleted) {
                                    sessionUtility.saveDownloadPath(basePath, "")
                                    sessionUtility.clearDownloadState()
                                }
                            }
                        } else {
                            // Captures the size recorded for downloads before comparing it with
                            // the folder as it is on disk.
                            val initialfolderSize = DownloadUtils.getDownloadSize(sessionUtility)
                            var newPath = sessionUtility.downloadPath("")
                            // Scopes the path to the current user when it is not already scoped,
                            // for example "/d/.Download" becomes "/d/.Download/42" for user id 42.
                            if (!newPath.contains(app.userId)) {
                                newPath = sessionUtility.downloadPath("") + "/" + app.userId
                            }
                            val downloadPath = File(newPath)
                            if (downloadPath.exists()) {
                                val folderSize = AppUtils.getFolderSize(downloadPath)
                                // The folder is removed only when it has grown beyond the recorded
                                // size, for example 150 on disk against 100 recorded; equal or
                                // smaller folders are kept.
                                if (folderSize > initialfolderSize) {
                                    AppUtils.deleteDirectory(downloadPath)
                                }
                            }
                        }

                        // Routing order: a course web URL wins, then a ready cart goes to billing,
                        // and otherwise Home is opened, unless the book entity flag is set, in
                        // which case no screen is started.
                        if (courseWebUrl != null) {
                            val mainIntent = AppUtils.createIntent(this@CreateNewAccountActivity)
                            mainIntent.putExtra("COURSE_WEB_URL", courseWebUrl)
                            startActivity(mainIntent)
                        } else {
                            if (cartReady == "true") {
                                val intent = Intent(this@CreateNewAccountActivity, BillingDetailsActivity::class.java)
                                startActivity(intent)
                            } else if (!bookEntityFlag) {
                                val intent = Intent(this@CreateNewAccountActivity, HomeActivity::class.java)
                                // Clearing the task means the user cannot go back from Home into
                                // the sign-up screens.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.putExtra("IS_FROM_LOGIN_REGISTER", true)
                                intent.putExtra("IS_SIGN_UP", true)
                                intent.putExtra("GO_TO_TAB", goToTab)
                                // The nullable equals is null-safe, so a missing goToTab simply
                                // does not forward the original extras.
                                if (goToTab.equals("ORDER_DETAILS")) {
                                    intent.putExtras(getIntent().extras!!)
                                }
                                startActivity(intent)
                            }
                            finish()
                        }
                    }
                }
            }
        }
        // A login success is handled by onLoginSuccess, which dispatches LoginSuccess to the view
        // model rather than navigating from here.
        viewState.loginState?.let { loginState ->
            when (loginState) {
                is LoginResultState.Loading -> binding.loading.progress.visibility = View.VISIBLE
                is LoginResultState.Success -> onLoginSuccess(loginState.response)
                is LoginResultState.Error -> {
                    binding.loading.progress.visibility = View.GONE
                    PriceFormatter.showErrorToast(
                        app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong")
                    )
                }
            }
        }
        viewState.userCheckState?.let { existingState ->
            when (existingState) {
                is UserCheckResultState.Loading -> binding.loading.progress.visibility = View.VISIBLE
                is UserCheckResultState.Success -> {
                    // Only a non-empty message triggers the password sign-up; an empty one leaves
                    // the screen unchanged.
                    if (!existingState.message.isNullOrEmpty()) {
                        viewModel.dispatch(EmailPhoneIntent.SignUpWithPassword(sessionUtility.orgPrefix + "-" + binding.emailInput.text, binding.passwordInput.text.toString()))
                    }
                }
                is UserCheckResultState.Error -> {
                    binding.loading.progress.visibility = View.GONE
                    val errorMsg = existingState.error.body
                    // The server error body is shown when present; otherwise the localized generic
                    // message is used.
                    PriceFormatter.showErrorToast(errorMsg.takeIf { !it.isNullOrEmpty() } ?: app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"))
                }
            }
        }
        viewState.phoneVerifyState?.let { phoneState ->
            when (phoneState) {
                is PhoneVerifyResultState.Success -> {
                    // If the "password" key is missing, getString throws inside the try, and the
                    // catch also skips the success message below.
                    try {
                        if (postPayment) {
                            // Clearing both stored values stops init from restoring this checkout
                            // sign-up again the next time the screen opens.
                            sessionUtility.setPostCheckoutV2UserJson(null)
                            sessionUtility.setPostCheckoutExtras(null)
                            sessionUtility.saveCheckoutPassword(userJson.getString("password"))
                            viewModel.dispatch(EmailPhoneIntent.SignUpWithPassword(sessionUtility.orgPrefix + "-" + binding.emailInput.text, binding.passwordInput.text.toString()))
                        }
                        PriceFormatter.showSignUpSuccess(this)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                is PhoneVerifyResultState.Error -> {
                    binding.loading.progress.visibility = View.GONE
                    PriceFormatter.showErrorDialog(this, phoneState.error?.body)
                }
                else -> Unit
            }
        }

    }

    private fun init() {
        // A null cart makes cartResponse null, which submitForm treats the same as having no
        // required fields.
        cartResponse = Gson().fromJson(sessionUtility.cartJson.toString(), UserProfileFieldsResponse::class.java)
        cartReady = intent.getStringExtra("IS_CART_READY")
        intent.getStringExtra("USER_OBJ")?.let { userJson = JSONObject(it) }

        // The hasExtra guards keep the defaults, false and null, when the caller omitted a key.
        if (intent.hasExtra("BOOK_ENTITY_FLAG")) bookEntityFlag = intent.getBooleanExtra("BOOK_ENTITY_FLAG", false)
        if (intent.hasExtra("COURSE_WEB_URL")) courseWebUrl = intent.getStringExtra("COURSE_WEB_URL")
        if (intent.hasExtra("GO_TO_TAB")) goToTab = intent.getStringExtra("GO_TO_TAB")

        // With SSO enabled the screen hands off to SSOActivity. finish() does not return from
        // init, so the setup below still runs on this instance.
        if (sessionUtility.getBoolean("ssoEnabled", false)) {
            val intent = Intent(this, SSOActivity::class.java)
            intent.putExtra("IS_CART_READY", cartReady)
            intent.putExtra("GO_TO_TAB", goToTab)
            intent.putExtra("URL", sessionUtility.getString("ssoSignupUrl"))
            // The course URL is forwarded to SSO only together with the book entity flag.
            if (bookEntityFlag && getIntent().hasExtra("COURSE_WEB_URL")) {
                intent.putExtra("COURSE_WEB_URL", getIntent().getStringExtra("COURSE_WEB_URL"))
            }
            startActivity(intent)
            finish()
        }

        binding.referralLayout.visibility = if (sessionUtility.isReferralEnabled) View.VISIBLE else View.GONE
        binding.marketingConsent.visibility = if (sessionUtility.isFeatureEnabled("marketingConsentRequired")) View.VISIBLE else View.GONE
        sessionUtility.setSignUpFlow(true)
        // Assigning a new array replaces any filters the layout defined, so this filter is the
        // only one on the password field.
        binding.passwordInput.filters = arrayOf(AppUtils.getDisableWhiteSpaceInputFilter())

        // restore a pending post-checkout sign-up stored in the session
        postPayment = intent.getBooleanExtra("IS_POST_PAYMENT", false)
        // A checkout sign-up stored in the session is restored only when both the user JSON and
        // the extras exist. Its extras are merged into this activity's intent, so later
        // getIntent() reads see them.
        if (!postPayment && sessionUtility.postCheckoutV2UserJson != null && sessionUtility.postCheckoutExtras != null) {
            postPayment = true
            intent.putExtras(sessionUtility.postCheckoutExtras)
            userJson = sessionUtility.postCheckoutV2UserJson
        }
    }

    /** Prefill email and name in the post-payment flow */
    private fun prefillEmail() {
        if (!postPayment) return
        // Prefers "email" and falls back to "userEmail"; getString throws a JSONException when
        // neither key exists.
        val email = if (userJson.has("email")) userJson.getString("email") else userJson.getString("userEmail")
        binding.emailInput.setText(email)
        if (userJson.has("fname")) binding.nameInput.setText(userJson.getString("fname"))
    }

    /** Bind click listeners */
    private fun bindClickListeners() {
        binding.backButton.setOnClickListener { finish() }
        binding.submitButton.setOnClickListener { submitForm() }
    }

    private fun submitForm() {
        if (postPayment) {
            // The && chain stops at the first invalid field, so only that field's layout shows an
            // error on each tap.
            if (validateName() && validateEmail() && validatePassword()) {
                userJson.put("email", sessionUtility.orgPrefix + "-" + binding.emailInput.text)
                userJson.put("fname", binding.nameInput.text.toString())
                userJson.put("password", binding.passwordInput.text.toString())
                userJson.put("checkoutV2", true)
                // A null required flag counts as not required, which gives the same result as the
                // == true test in the other branch.
                val requiredFields = cartResponse?.fields?.filter { it.required ?: false }
                if (requiredFields.isNullOrEmpty()) {
                    checkIpInfoAndSubmit()
                } else {
                    val intent = Intent(this, CustomFieldsActivity::class.java)
                    // The extras are layered in order, original bundle then intent, then USER_OBJ,
                    // IS_POST_PAYMENT and GO_TO_TAB, so later puts override earlier keys with the
                    // same name.
                    startActivity(intent.putExtras(getIntent().extras ?: Bundle()).putExtras(getIntent()).putExtra("USER_OBJ", userJson.toString()).putExtra("IS_POST_PAYMENT", true).putExtra("GO_TO_TAB", goToTab))
                }
            }
        } else {
            if (validateName() && validateEmail() && validatePassword()) {
                try {
                    // The consent value is passed as null when the marketing consent feature is
                    // off, so an unchecked box is not reported as a refusal.
                    Analytics2.trackReferral(binding.referralInput.text.toString(), if (sessionUtility.isFeatureEnabled("marketingConsentRequired")) binding.marketingConsent.isChecked else null)
                    val userObj = JSONObject()
                    // The session is refreshed before the organisation id and prefix are read, so
                    // the values used below are current.
                    sessionUtility.refresh()
                    val orgId: String = sessionUtility.organisationId
                    val orgPrefix: String = sessionUtility.orgPrefix + "-"
                    if (sessionUtility.isFeatureEnabled("marketingConsentRequired")) userObj.put("provideMarketingConsent", binding.marketingConsent.isChecked)
                    userObj.put("fname", binding.nameInput.text.toString())
                    userObj.put("password", binding.passwordInput.text.toString())
                    userObj.put("email", orgPrefix + binding.emailInput.text)
                    userObj.put("type", "external")
                    userObj.put("role", "student")
                    // A referral code is sent only when referrals are enabled and the field is
                    // non-empty; utmSource below follows the same rule.
                    if (sessionUtility.isReferralEnabled && binding.referralInput.text.toString().isNotEmpty()) {
                        userObj.put("referralCode", binding.referralInput.text.toString())
                    }
                    if (sessionUtility.utmSource.length > 0) {
                        userObj.put("utmSource", sessionUtility.utmSource)
                    }
                    app.organisationId = orgId

                    val requiredFields = cartResponse?.fields?.filter { it.required == true }

                    // With no required custom fields the user is registered directly. Otherwise
                    // the email is first checked against existing accounts.
                    if (requiredFields.isNullOrEmpty()) {
                        val finalUserObj = GenUtil.addSignUpParams(userObj, intent)
                        viewModel.dispatch(EmailPhoneIntent.SignUp(finalUserObj.toString()))
                    } else {
                        checkExistingUser(userObj)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /** Attach IP info to the user, then proceed with the user */
    private fun checkIpInfoAndSubmit() {
        // Both outcomes dispatch ProceedWithUser; ipInfo is added to userJson only when the lookup
        // succeeds, so a failed lookup never blocks sign-up.
        CategoryDataLoader.checkIpInfo(object : CategoryDataLoader.IpInfoCallback {
            override fun onSuccess(ipInfoJson: JSONObject) {
                userJson.put("ipInfo", ipInfoJson)
                viewModel.dispatch(EmailPhoneIntent.ProceedWithUser(app.userId, userJson.toString()))
            }

            override fun onFailure(error: ApiError?) {
                viewModel.dispatch(EmailPhoneIntent.ProceedWithUser(app.userId, userJson.toString()))
            }
        })
    }

    /** Log in an existing user, or continue to the custom fields for a new one */
    private fun checkExistingUser(userObj: JSONObject) {
        binding.loading.progress.visibility = View.VISIBLE
        CategoryDataLoader.checkIfNewUser(sessionUtility.orgPrefix + "-" + binding.emailInput.text, binding.passwordInput.text.toString(), object : CategoryDataLoader.NewUserCallback {
            override fun onSuccess(response: String) {
                binding.loading.progress.visibility = View.GONE
                Log.d("checkIfNewUser", "onSuccess: response received")
                // A non-empty body is treated as a login response for an existing account whose
                // credentials matched; an empty body means the user is new.
                if (response.isNotEmpty()) {
                    onLoginSuccess(response)
                } else {
                    startCustomFieldsActivity(userObj)
                }
            }

            override fun onFailure(error: ApiError?) {
                binding.loading.progress.visibility = View.GONE
                val errorMessage = error?.body
                Log.d("checkIfNewUser", "onFailure: $errorMessage")
                try {
                    // An error body that fails to parse is caught below and treated like any other
                    // error.
                    val json = JSONObject(errorMessage)
                    if (!errorMessage.isNullOrEmpty() && json.has("errorCode")) {
                        // Error code 100 means the email is already registered, so a toast is
                        // shown and the custom fields step is skipped; any other failure continues
                        // to custom fields.
                        if (json.getInt("errorCode") == 100) {
                            PriceFormatter.showToast(app.getLocalizedString(R.string.email_id_exists_alert, "email_id_exists_alert"))
                            return
                        }
                    }
                    startCustomFieldsActivity(userObj)
                } catch (e: Exception) {
                    startCustomFieldsActivity(userObj)
                }
            }
        })
    }

    /** Store the login session and notify the view model */
    private fun onLoginSuccess(response: String) {
        // The spinner is hidden before parsing, so it also disappears when parsing yields null and
        // nothing else happens.
        binding.loading.progress.visibility = View.GONE
        val loginResponseModel = Gson().fromJson(response, LoginModel::class.java)
        if (loginResponseModel != null) {
            app.organisationId = loginResponseModel.organisationId
            app.userId = loginResponseModel.userId
            app.setSessionAuthToken(loginResponseModel.sessionAuthToken)
            app.sessionMicroToken = loginResponseModel.sessionMicroToken
            app.communityToken = loginResponseModel.communityToken
            val userJson = JSONObject(response)
            if (userJson.has("downloadedCourses")) {
                // The downloadedCourses array is saved only when the response includes it, so any
                // previously saved value stays when the key is absent.
                sessionUtility.saveDownloadedCourses(userJson.getJSONArray("downloadedCourses").toString())
            }
            // Saves the password typed on this screen, not a value from the response, together
            // with the returned session id, user id and auth token.
            sessionUtility.saveLogin(loginResponseModel.email, binding.passwordInput.text.toString(), loginResponseModel.sessionId, "", loginResponseModel.userId, loginResponseModel.sessionAuthToken)
            sessionUtility.setLoginId(sessionUtility.orgPrefix + "-" + binding.emailInput.text)
            // storeUser runs in a new IO scope that is not tied to this activity, and it is not
            // awaited before LoginSuccess is dispatched.
            CoroutineScope(Dispatchers.IO).launch {
                AppUtils.storeUser(sessionUtility.userData)
            }
            viewModel.dispatch(EmailPhoneIntent.LoginSuccess)
        }
    }

    /** Validate name */
    private fun validateName(): Boolean {
        // An empty name sets the error text; a valid one also turns off error mode so the layout
        // drops the space it reserved for the error.
        if (binding.nameInput.text.toString().isEmpty()) {
            binding.nameLayout.error = app.getLocalizedString(R.string.enter_your_name, "enter_your_name")
            return false
        } else {
            binding.nameLayout.error = null
            binding.nameLayout.isErrorEnabled = false
        }
        return true
    }

    /** Validate email */
    private fun validateEmail(): Boolean {
        // Leading and trailing characters with codes up to space are trimmed before the email
        // format check.
        if (!AppUtils.isValidEmail(binding.emailInput.text.toString().trim { it <= ' ' })) {
            binding.emailLayout.error = app.getLocalizedString(R.string.valid_email_id_alert, "valid_email_id_alert")
            return false
        } else {
            binding.emailLayout.error = null
            binding.emailLayout.isErrorEnabled = false
        }
        return true
    }

    /** Validate password */
    private fun validatePassword(): Boolean {
        // Checks run in order: empty, then special characters (only when the session requires
        // them), then length, and only the first failure is shown. For example, "abc" with special
        // characters not required fails on length.
        val password = binding.passwordInput.text.toString().trim { it <= ' ' }
        if (password.isEmpty()) {
            binding.passwordLayout.error = app.getLocalizedString(R.string.please_enter_your_password, "please_enter_your_password")
            // Removes the error icon so that it does not cover the password field's end icon.
            binding.passwordLayout.setErrorIconDrawable(null)
            return false
        } else if (sessionUtility.isPasswordSpecialCharRequired && !AppUtils.isValidPassword(password)) {
            binding.passwordLayout.error = app.getLocalizedString(R.string.error_password_character, "error_password_character")
            binding.passwordLayout.setErrorIconDrawable(null)
            return false
        } else if (password.length < 6) {
            binding.passwordLayout.error = app.getLocalizedString(R.string.error_password_length, "error_password_length")
            binding.passwordLayout.setErrorIconDrawable(null)
            return false
        } else {
            binding.passwordLayout.error = null
            binding.passwordLayout.isErrorEnabled = false
        }
        return true
    }

    /** Start CustomFieldsActivity */
    private fun startCustomFieldsActivity(userObj: JSONObject) {
        val intent = Intent(this, CustomFieldsActivity::class.java)
        // Copies every extra from the current intent, then sets USER_OBJ, IS_SIGN_UP and GO_TO_TAB
        // on top of them.
        intent.putExtras(getIntent())
        startActivity(intent.putExtra("USER_OBJ", userObj.toString()).putExtra("IS_SIGN_UP", true).putExtra("GO_TO_TAB", goToTab))
    }

    /** Handle back press in post-payment — shows exit dialog */
    override fun onBackPressed() {
        // In the post-payment flow the back action asks for confirmation first, because leaving
        // drops the checkout sign-up in progress.
        if (postPayment) showExitDialog() else super.onBackPressed()
    }

    /** Show exit confirmation dialog */
    private fun showExitDialog() {
        // The positive "sign up" button only closes the dialog and keeps the user on the form; the
        // negative "yes exit" button closes the dialog and finishes the activity.
        AppAlertDialogBuilder(this).setMessage(app.getLocalizedString(R.string.are_you_sure_you_want_to_exit_loose_data, "are_you_sure_you_want_to_exit_loose_data")).setPositiveButton(ApplicationLevel.getInstance().getString(R.string.sign_up)) { dialog, _ -> dialog.dismiss() }.setNegativeButton(app.getLocalizedString(R.string.yes_exit, "yes_exit")) { dialog, _ ->
            dialog.dismiss()
            finish()
        }.show()
    }
}
