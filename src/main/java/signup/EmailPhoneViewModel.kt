package signup

import api.client.ApiClient
import common.AppUtils
import app.common.SessionUtility
import app.errors.ApiClientProvider
import app.errors.ApiError
import app.errors.ApiResult
import app.errors.ErrorResponse
import app.errors.ReaderApiService
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.mvi.BaseMviViewModel
import com.google.gson.Gson
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sign-up and code login against the reader API. Sign-up: SignUp (POST users) → SignUpWithPassword
 * (POST login) → the screen stores the session → LoginSuccess. Code login: SendEmailOtp or
 * SendPhoneOtp, then VerifyEmailOtp or VerifyPhoneOtp, whose login token logs in (POST login with
 * loginToken) and is kept in the session for later silent logins.
 */
class EmailPhoneViewModel : BaseMviViewModel<EmailPhoneViewState, EmailPhoneIntent>() {

    private val api: ReaderApiService by lazy { ApiClientProvider.getInstance().create(ReaderApiService::class.java) }
    private var lastLogin: String = ""

    override fun dispatch(intent: EmailPhoneIntent) {
        when (intent) {
            is EmailPhoneIntent.SignUp -> signUp(intent.userJson)
            is EmailPhoneIntent.SignUpWithPassword -> login(intent.email, intent.password)
            is EmailPhoneIntent.ProceedWithUser -> proceedWithUser(intent.userId, intent.userJson)
            is EmailPhoneIntent.LoginSuccess -> state.value = EmailPhoneViewState(authState = AuthResultState.Success(lastLogin))
            is EmailPhoneIntent.SendEmailOtp -> sendEmailOtp(intent)
            is EmailPhoneIntent.SendPhoneOtp -> sendPhoneOtp(intent)
            is EmailPhoneIntent.VerifyEmailOtp -> verifyEmailOtp(intent)
            is EmailPhoneIntent.VerifyPhoneOtp -> verifyPhoneOtp(intent)
        }
    }

    private fun signUp(userJson: String) {
        state.value = EmailPhoneViewState(userCheckState = UserCheckResultState.Loading)
        viewModelScope.launch {
            state.value = when (val result = api.signUp(userJson)) {
                is ApiResult.Success -> EmailPhoneViewState(userCheckState = UserCheckResultState.Success(result.body))
                is ApiResult.ApiError -> EmailPhoneViewState(userCheckState = UserCheckResultState.Error(toApiError(result)))
            }
        }
    }

    private fun login(email: String, password: String) {
        state.value = EmailPhoneViewState(loginState = LoginResultState.Loading)
        viewModelScope.launch {
            state.value = when (val result = api.login(email = email, password = password)) {
                is ApiResult.Success -> {
                    lastLogin = result.body
                    EmailPhoneViewState(loginState = LoginResultState.Success(result.body))
                }
                is ApiResult.ApiError -> EmailPhoneViewState(loginState = LoginResultState.Error(toApiError(result)))
            }
        }
    }

    private fun proceedWithUser(userId: String, userJson: String) {
        state.value = EmailPhoneViewState(phoneVerifyState = PhoneVerifyResultState.Loading)
        viewModelScope.launch {
            state.value = when (val result = api.updateProfileSuspend(userId, userJson)) {
                is ApiResult.Success -> EmailPhoneViewState(phoneVerifyState = PhoneVerifyResultState.Success)
                is ApiResult.ApiError -> EmailPhoneViewState(phoneVerifyState = PhoneVerifyResultState.Error(toApiError(result)))
            }
        }
    }

    private fun sendEmailOtp(intent: EmailPhoneIntent.SendEmailOtp) {
        state.value = EmailPhoneViewState(otpState = OtpResultState.Loading)
        viewModelScope.launch {
            val result = api.signUpWithEmailOtp(email = intent.email, type = if (intent.signUp) "signup" else "login",
                    name = intent.name, clientIp = "")
            state.value = when (result) {
                is ApiResult.Success -> EmailPhoneViewState(otpState = OtpResultState.Sent(intent.email))
                is ApiResult.ApiError -> EmailPhoneViewState(otpState = OtpResultState.Error(toApiError(result)))
            }
        }
    }

    private fun sendPhoneOtp(intent: EmailPhoneIntent.SendPhoneOtp) {
        state.value = EmailPhoneViewState(otpState = OtpResultState.Loading)
        viewModelScope.launch {
            val session = SessionUtility.getInstance(ApplicationLevel.getInstance())
            val result = api.sendLoginOtp(intent.phone, session.appSecret, intent.resend, "", "", "", "")
            state.value = when (result) {
                is ApiResult.Success -> EmailPhoneViewState(otpState = OtpResultState.Sent(intent.phone))
                is ApiResult.ApiError -> EmailPhoneViewState(otpState = OtpResultState.Error(toApiError(result)))
            }
        }
    }

    private fun verifyEmailOtp(intent: EmailPhoneIntent.VerifyEmailOtp) {
        state.value = EmailPhoneViewState(otpState = OtpResultState.Loading)
        viewModelScope.launch {
            when (val result = api.verifyEmailOtp(intent.email, intent.code)) {
                is ApiResult.Success -> loginWithToken(intent.email, null, result.body.loginToken.orEmpty())
                is ApiResult.ApiError -> state.value = EmailPhoneViewState(otpState = OtpResultState.Error(toApiError(result)))
            }
        }
    }

    private fun verifyPhoneOtp(intent: EmailPhoneIntent.VerifyPhoneOtp) {
        state.value = EmailPhoneViewState(otpState = OtpResultState.Loading)
        viewModelScope.launch {
            val session = SessionUtility.getInstance(ApplicationLevel.getInstance())
            when (val result = api.validateLoginOtp(intent.phone, session.appSecret, intent.otp, "", "", "", "")) {
                is ApiResult.Success -> loginWithToken(null, intent.phone, result.body.loginToken.orEmpty())
                is ApiResult.ApiError -> state.value = EmailPhoneViewState(otpState = OtpResultState.Error(toApiError(result)))
            }
        }
    }

    /**
     * POST login with the login token a code gave, the way the splash logs in again later; on
     * success the session keeps the login type ("otp" for a phone, "email" for an email), the
     * email or phone and the token, and the user's profile is fetched.
     */
    private suspend fun loginWithToken(email: String?, phone: String?, loginToken: String) {
        val app = ApplicationLevel.getInstance()
        val session = SessionUtility.getInstance(app)
        val params = HashMap<String, String>()
        if (phone != null) {
            params["group"] = "otp"
            params["phone"] = phone
        } else {
            params["email"] = email.orEmpty()
        }
        params["loginToken"] = loginToken
        params["app"] = "android"
        params["deviceId"] = AppUtils.getDeviceId(app)
        params["model"] = app.deviceInfo
        params["osversion"] = app.appVersion
        val reply = withContext(Dispatchers.IO) {
            try {
                val response = ApiClient.post("login", params)
                if (response.statusCode == 200) {
                    val data = JSONObject(response.body)
                    app.setOrganisationId(data.getString("_id"))
                    app.setUserId(data.getString("userId"))
                    app.setSessionAuthToken(data.getString("authToken"))
                    app.setSessionMicroToken(data.optString("microserviceAuthToken"))
                    app.setCommunityToken(data.optString("communityToken"))
                    session.saveLoginSession(data.optString("userEmail", email.orEmpty()), "",
                            phone ?: data.optString("phone"), if (phone != null) "otp" else "email",
                            data.getString("userId"), data.getString("authToken"))
                    session.putString("loginToken", loginToken)
                    if (data.has("downloadedBooks")) {
                        session.saveDownloadedBooks(data.getJSONArray("downloadedBooks").toString())
                        session.syncBooks(app, data.getString("userId"))
                    }
                    val user = ApiClient.get("user/getById", HashMap())
                    if (user.statusCode == 200) session.saveUserJson(user.body)
                }
                response.statusCode to response.body
            } catch (e: Exception) {
                0 to (e.message ?: e.toString())
            }
        }
        state.value = if (reply.first == 200) {
            lastLogin = reply.second
            EmailPhoneViewState(authState = AuthResultState.Success(reply.second))
        } else {
            EmailPhoneViewState(otpState = OtpResultState.Error(apiError(reply.second, reply.first)))
        }
    }

    private fun toApiError(result: ApiResult.ApiError<*>): ApiError =
            apiError(result.body?.let { Gson().toJson(it) }, result.code)

    private fun apiError(body: String?, code: Int): ApiError {
        val message = try {
            JSONObject(body ?: "").optString("message", body ?: "")
        } catch (e: Exception) {
            body ?: ""
        }
        return ApiError(body, code, message)
    }
}
