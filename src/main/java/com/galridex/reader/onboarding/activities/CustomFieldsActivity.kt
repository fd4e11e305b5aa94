package com.galridex.reader.onboarding.activities

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import app.common.PriceFormatter
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.mvi.BaseMviActivity
import com.google.gson.Gson
import com.spbmacademy.courses.R
import models.UserProfileFieldsResponse
import org.json.JSONObject
import signup.AuthResultState
import signup.EmailPhoneIntent
import signup.EmailPhoneViewModel
import signup.EmailPhoneViewState
import signup.LoginModel
import signup.LoginResultState
import signup.PhoneVerifyResultState
import signup.UserCheckResultState

/**
 * The organisation's custom sign-up fields: one input per field of the cart's field list; the
 * answers are added to USER_OBJ, which is then signed up (or, with IS_POST_PAYMENT, saved to the
 * user) and logged in. GO_TO_TAB goes on to the home screen.
 */
class CustomFieldsActivity : BaseMviActivity<EmailPhoneViewState, EmailPhoneIntent, EmailPhoneViewModel>() {

    @get:JvmName("emailPhoneViewModel") private val viewModel: EmailPhoneViewModel by viewModels()
    override fun getViewModel(): EmailPhoneViewModel = viewModel

    private val inputs = LinkedHashMap<app.models.UserProfileField, EditText>()
    private var userJson = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeViewState()
        intent.getStringExtra("USER_OBJ")?.let { userJson = JSONObject(it) }
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val pad = (16 * resources.displayMetrics.density).toInt()
        layout.setPadding(pad, pad, pad, pad)
        layout.addView(TextView(this).apply { setText(R.string.custom_fields_title); textSize = 22f })
        val fields = Gson().fromJson(sessionUtility.cartJson.toString(), UserProfileFieldsResponse::class.java)?.fields.orEmpty()
        for (field in fields) {
            val input = EditText(this).apply { hint = field.label ?: field.key }
            layout.addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            inputs[field] = input
        }
        layout.addView(Button(this).apply { setText(R.string.continue_text); setOnClickListener { submit() } })
        setContentView(layout)
    }

    private fun submit() {
        for ((field, input) in inputs) {
            val value = input.text.toString().trim()
            if (field.required == true && value.isEmpty()) {
                input.error = field.label ?: field.key
                return
            }
            if (value.isNotEmpty()) userJson.put(field.key, value)
        }
        if (intent.getBooleanExtra("IS_POST_PAYMENT", false)) {
            viewModel.dispatch(EmailPhoneIntent.ProceedWithUser(app.userId, userJson.toString()))
        } else {
            viewModel.dispatch(EmailPhoneIntent.SignUp(userJson.toString()))
        }
    }

    private fun logIn() = viewModel.dispatch(EmailPhoneIntent.SignUpWithPassword(userJson.optString("email"), userJson.optString("password")))

    override fun render(viewState: EmailPhoneViewState) {
        val failed = app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong")
        when (val s = viewState.userCheckState) {
            is UserCheckResultState.Success -> logIn()
            is UserCheckResultState.Error -> PriceFormatter.showErrorToast(s.error.message?.ifEmpty { null } ?: failed)
            else -> Unit
        }
        when (val s = viewState.phoneVerifyState) {
            is PhoneVerifyResultState.Success -> logIn()
            is PhoneVerifyResultState.Error -> PriceFormatter.showErrorDialog(this, s.error?.body)
            else -> Unit
        }
        when (val s = viewState.loginState) {
            is LoginResultState.Success -> {
                val login = Gson().fromJson(s.response, LoginModel::class.java)
                app.setOrganisationId(login.organisationId)
                app.setUserId(login.userId)
                app.setSessionAuthToken(login.sessionAuthToken)
                app.setSessionMicroToken(login.sessionMicroToken)
                app.setCommunityToken(login.communityToken)
                sessionUtility.saveLogin(login.email, userJson.optString("password"), login.sessionId, "", login.userId, login.sessionAuthToken)
                viewModel.dispatch(EmailPhoneIntent.LoginSuccess)
            }
            is LoginResultState.Error -> PriceFormatter.showErrorToast(failed)
            else -> Unit
        }
        if (viewState.authState is AuthResultState.Success) {
            val home = Intent(this, HomeActivity::class.java)
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            home.putExtra("IS_FROM_LOGIN_REGISTER", true)
            home.putExtra("IS_SIGN_UP", intent.getBooleanExtra("IS_SIGN_UP", false))
            home.putExtra("GO_TO_TAB", intent.getStringExtra("GO_TO_TAB"))
            startActivity(home)
            finish()
        }
    }
}
