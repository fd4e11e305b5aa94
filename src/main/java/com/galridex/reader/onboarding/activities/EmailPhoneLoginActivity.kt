package com.galridex.reader.onboarding.activities

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import androidx.activity.viewModels
import app.common.PriceFormatter
import bindings.EmailPhoneLoginBinding
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.mvi.BaseMviActivity
import com.spbmacademy.courses.R
import signup.AuthResultState
import signup.EmailPhoneIntent
import signup.EmailPhoneViewModel
import signup.EmailPhoneViewState
import signup.OtpResultState
import utils.AppUtils

/**
 * Log in with a one-time code sent to an email (is_login_with_email_otp true) or to a phone: enter
 * the email or phone, send the code, enter it; the login token the code gives logs in and stays in
 * the session, so later starts log in again silently. Extras: is_from_login_page, IS_POST_PAYMENT,
 * SHOW_NAME_FIELD, EMAIL_ID (prefilled), COURSE_ID, GO_TO_TAB, IS_SIGN_UP.
 */
class EmailPhoneLoginActivity : BaseMviActivity<EmailPhoneViewState, EmailPhoneIntent, EmailPhoneViewModel>() {

    lateinit var binding: EmailPhoneLoginBinding
    @get:JvmName("emailPhoneViewModel") private val viewModel: EmailPhoneViewModel by viewModels()
    override fun getViewModel(): EmailPhoneViewModel = viewModel

    private var withEmail = true
    private var postPayment = false
    private var signUp = false
    private var goToTab: String? = null
    private var codeSentTo: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = EmailPhoneLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        observeViewState()

        withEmail = intent.getBooleanExtra("is_login_with_email_otp", true)
        postPayment = intent.getBooleanExtra("IS_POST_PAYMENT", false)
        signUp = intent.getBooleanExtra("IS_SIGN_UP", false)
        goToTab = intent.getStringExtra("GO_TO_TAB")

        binding.titleText.text = app.getLocalizedString(
            if (withEmail) R.string.login_with_email_otp else R.string.login_with_phone_otp,
            if (withEmail) "login_with_email_otp" else "login_with_phone_otp")
        binding.loginIdLayout.hint = getString(if (withEmail) R.string.email_hint else R.string.phone_hint)
        binding.loginIdInput.inputType = if (withEmail) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS else InputType.TYPE_CLASS_PHONE
        binding.nameLayout.visibility = if (intent.getBooleanExtra("SHOW_NAME_FIELD", false)) View.VISIBLE else View.GONE
        if (withEmail) intent.getStringExtra("EMAIL_ID")?.let { binding.loginIdInput.setText(it) }

        binding.backButton.setOnClickListener { finish() }
        binding.sendCodeButton.setOnClickListener { sendCode(false) }
        binding.resendText.setOnClickListener { sendCode(true) }
        binding.verifyButton.setOnClickListener { verifyCode() }
    }

    override fun render(viewState: EmailPhoneViewState) {
        viewState.otpState?.let { otpState ->
            when (otpState) {
                is OtpResultState.Loading -> binding.loading.progress.visibility = View.VISIBLE
                is OtpResultState.Sent -> {
                    binding.loading.progress.visibility = View.GONE
                    codeSentTo = otpState.target
                    binding.otpLayout.visibility = View.VISIBLE
                    binding.verifyButton.visibility = View.VISIBLE
                    binding.resendText.visibility = View.VISIBLE
                    binding.sendCodeButton.visibility = View.GONE
                    binding.loginIdInput.isEnabled = false
                    PriceFormatter.showToast(getString(R.string.otp_sent_to, otpState.target))
                }
                is OtpResultState.Error -> {
                    binding.loading.progress.visibility = View.GONE
                    val message = otpState.error?.message
                    PriceFormatter.showErrorToast(if (message.isNullOrEmpty()) app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong") else message)
                }
            }
        }
        viewState.authState?.let { authState ->
            when (authState) {
                is AuthResultState.Loading -> binding.loading.progress.visibility = View.VISIBLE
                is AuthResultState.Done -> binding.loading.progress.visibility = View.GONE
                is AuthResultState.Success -> {
                    binding.loading.progress.visibility = View.GONE
                    if (postPayment) AppUtils.clearSession(this)
                    val home = Intent(this, HomeActivity::class.java)
                    home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    home.putExtra("IS_FROM_LOGIN_REGISTER", true)
                    home.putExtra("IS_SIGN_UP", signUp)
                    home.putExtra("GO_TO_TAB", goToTab)
                    home.putExtra("source", intent.getStringExtra("source")).putExtra("sourceId", intent.getStringExtra("sourceId"))
                    intent.getStringExtra("COURSE_ID")?.let { home.putExtra("COURSE_ID", it) }
                    startActivity(home)
                    finish()
                }
            }
        }
    }

    private fun loginId(): String = binding.loginIdInput.text.toString().trim()

    private fun sendCode(resend: Boolean) {
        val id = if (resend) codeSentTo ?: loginId() else loginId()
        if (withEmail) {
            if (!AppUtils.isValidEmail(id)) {
                binding.loginIdLayout.error = app.getLocalizedString(R.string.valid_email_id_alert, "valid_email_id_alert")
                return
            }
        } else if (id.count { it.isDigit() } < 7) {
            binding.loginIdLayout.error = app.getLocalizedString(R.string.valid_phone_alert, "valid_phone_alert")
            return
        }
        if (binding.nameLayout.visibility == View.VISIBLE && binding.nameInput.text.isNullOrBlank()) {
            binding.nameLayout.error = app.getLocalizedString(R.string.enter_your_name, "enter_your_name")
            return
        }
        binding.loginIdLayout.error = null
        binding.nameLayout.error = null
        if (withEmail) {
            viewModel.dispatch(EmailPhoneIntent.SendEmailOtp(id, binding.nameInput.text?.toString()?.trim()?.ifEmpty { null }, signUp))
        } else {
            viewModel.dispatch(EmailPhoneIntent.SendPhoneOtp(id, resend))
        }
    }

    private fun verifyCode() {
        val code = binding.otpInput.text.toString().trim()
        val target = codeSentTo ?: return
        if (code.isEmpty()) {
            binding.otpLayout.error = app.getLocalizedString(R.string.enter_otp_alert, "enter_otp_alert")
            return
        }
        binding.otpLayout.error = null
        viewModel.dispatch(if (withEmail) EmailPhoneIntent.VerifyEmailOtp(target, code) else EmailPhoneIntent.VerifyPhoneOtp(target, code))
    }
}
