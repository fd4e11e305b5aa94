/*
 * Shows the sign-in prompt after a live-session payment, using the item id and the user JSON from
 * the launching intent and offering two ways to log in. onCreate inflates the layout and then
 * calls init, setupClickListeners and setupTermsText in that order. init has to run first because
 * the login screens read the email, name and item id it stores. Both login routes, whether started
 * from the buttons or from LoginBottomSheet through its Listener callbacks, launch a login
 * activity with the same extras and then finish this one. Links open through the app's link opener
 * when one exists; otherwise they open in WebviewActivity.
 */
package com.galridex.reader.home.livesessions

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.bindings.ProducerStats
import app.common.AppUtils
import app.common.SessionUtility
import app.fragments.LoginBottomSheet
import com.galridex.reader.activity.WebviewActivity
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity
import com.galridex.reader.onboarding.activities.LoginActivity
import com.spbmacademy.courses.R
import org.json.JSONObject

class LiveSessionsPostPaymentActivity : AppCompatActivity(), LoginBottomSheet.Listener {

    lateinit var binding: ProducerStats
    private var userData: JSONObject? = null
    private var itemId: String? = null


    private var email: String = ""
    private var userName: String = ""

    private fun onLoginClick(view: View) {
        openLoginScreen()
    }

    private fun onEmailLoginClick(view: View) {
        openEmailLoginScreen()
    }

    private fun setupTermsText() {
        val sessionUtility = SessionUtility.getInstance(this)
        var domainName = sessionUtility.getDomainName()


        if (!domainName.startsWith("http")) domainName = "https://${sessionUtility.getDomainName()}"

        val termsOfUseUrl = "$domainName/termsofuse?mobile"
        val privacyPolicyUrl = "$domainName/privacypolicy?mobile"


        val text = getString(R.string.by_continuing_you_agree_to_our_terms_of_service_and_privacy_policy)
        val spannableString = SpannableString(text)

        // Each span passes a localized title along with the URL; only the WebviewActivity fallback
        // in openLink uses that title.
        val termsOfUseClickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                val termsOfUseString = getString(R.string.termsofuse)
                openLink(termsOfUseUrl, termsOfUseString)
            }
        }

        val privacyPolicyClickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                val privacyPolicyString = getString(R.string.privacypolicy)
                openLink(privacyPolicyUrl, privacyPolicyString)
            }
        }

        // The offsets are fixed character positions in the resource text, with exclusive ends, so
        // changing the string's wording means updating both ranges here and below.
        spannableString.setSpan(termsOfUseClickableSpan, 32, 48, 0)
        spannableString.setSpan(ForegroundColorSpan(Color.BLUE), 32, 48, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(UnderlineSpan(), 32, 48, 0)

        spannableString.setSpan(privacyPolicyClickableSpan, 53, 67, 0)
        spannableString.setSpan(ForegroundColorSpan(Color.BLUE), 53, 67, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(UnderlineSpan(), 53, 67, 0)

        // Taps on ClickableSpan regions only reach their onClick when LinkMovementMethod is set.
        binding.termsText.movementMethod = LinkMovementMethod.getInstance()

        binding.termsText.setText(spannableString, TextView.BufferType.SPANNABLE)
        binding.termsText.isSelected = true

    }

    /**
     * Used by the terms spans and also, as a LoginBottomSheet.Listener method, by the login sheet.
     * The opener receives only the parsed URI, while the fallback passes both url and label as
     * extras.
     */
    override fun openLink(url: String, label: String) {
        val opener = AppUtils.getLinkOpener(this@LiveSessionsPostPaymentActivity)
        if (opener != null) {
            opener.open(
                this@LiveSessionsPostPaymentActivity,
                Uri.parse(url),
            )
        }
        else {
            val intent = Intent(this@LiveSessionsPostPaymentActivity, WebviewActivity::class.java)
            intent.putExtra("TITLE", label)
            intent.putExtra("URL", url)
            startActivity(intent)
        }
    }

    fun init() {
        this.itemId = intent.getStringExtra("ITEM_ID")

        // USER_JSON is parsed without checks. userName is optional and stays empty when absent.
        // email falls back from the email key to userEmail, and getString throws a JSONException
        // if neither key exists.
        userData = JSONObject(intent.getStringExtra("USER_JSON"))
        if (userData!!.has("userName")) userName = userData!!.getString("userName")
        email = if (userData!!.has("email")) userData!!.getString("email") else userData!!.getString("userEmail")

        // Only the presence of show_bottom_sheet matters, not its value.
        if (intent.hasExtra("show_bottom_sheet"))
            showBottomSheet()
    }

    private fun showBottomSheet() {
        var bottomSheetFragment: LoginBottomSheet? = null
        // Without an item id no sheet is created, and the null check below skips showing it.
        if(itemId != null){
            bottomSheetFragment = LoginBottomSheet.newInstance(itemId!!, true)
        }

        bottomSheetFragment?.let {
            // The activity acts as the sheet's listener, so choices made in the sheet come back to
            // openLoginScreen, openEmailLoginScreen or openLink.
            it.setListener(this)
            it.show(supportFragmentManager, it.tag)
        }
    }

    /**
     * Forwards the email, name and item id, plus the original ORDER_ID and USER_JSON extras, so
     * the login flow can return to the live sessions tab for this item. finish removes this screen
     * from the back stack.
     */
    override fun openLoginScreen() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("IS_CART_READY", "false")
        intent.putExtra("source", "livesession")
        intent.putExtra("sourceId", itemId)
        intent.putExtra("EMAIL_ID", email)
        intent.putExtra("NAME", userName)
        intent.putExtra("ITEM_ID", itemId)
        intent.putExtra("ORDER_ID", getIntent().getStringExtra("ORDER_ID"))
        intent.putExtra("USER_JSON", getIntent().getStringExtra("USER_JSON"))
        intent.putExtra("GO_TO_TAB", "LIVE_SESSIONS")
        startActivity(intent)
        finish()
    }

    override fun openEmailLoginScreen() {
        val intent = Intent(this, EmailPhoneLoginActivity::class.java)
        intent.putExtra("IS_CART_READY", "false")
        intent.putExtra("source", "livesession")
        intent.putExtra("sourceId", itemId)
        intent.putExtra("GO_TO_TAB", "LIVE_SESSIONS")
        intent.putExtra("EMAIL_ID", email)
        intent.putExtra("NAME", userName)
        intent.putExtra("ITEM_ID", itemId)
        intent.putExtra("ORDER_ID", getIntent().getStringExtra("ORDER_ID"))
        intent.putExtra("USER_JSON", getIntent().getStringExtra("USER_JSON"))
        // Apart from the target activity, this flag is the only difference from openLoginScreen's
        // extras.
        intent.putExtra("is_login_with_email_otp", true)
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ProducerStats.inflate(layoutInflater)
        setContentView(binding.root)
        init()
        setupClickListeners()
        setupTermsText()
    }

    private fun setupClickListeners() {
        binding.loginButton.setOnClickListener(::onLoginClick)
        binding.emailOtpLoginButton.setOnClickListener(::onEmailLoginClick)


    }
}
