package signup

import app.errors.ApiError

/** One state of the sign-up and code-login screens; null parts have nothing new to show. */
data class EmailPhoneViewState(
    val authState: AuthResultState? = null,
    val loginState: LoginResultState? = null,
    val userCheckState: UserCheckResultState? = null,
    val phoneVerifyState: PhoneVerifyResultState? = null,
    val otpState: OtpResultState? = null
)

/** The session is ready: [json] is the login reply. */
sealed class AuthResultState {
    object Loading : AuthResultState()
    object Done : AuthResultState()
    data class Success(val json: String) : AuthResultState()
}

/** A login by email and password. */
sealed class LoginResultState {
    object Loading : LoginResultState()
    data class Success(val response: String) : LoginResultState()
    data class Error(val error: ApiError?) : LoginResultState()
}

/** Creating the account; [message] is the server's reply. */
sealed class UserCheckResultState {
    object Loading : UserCheckResultState()
    data class Success(val message: String?) : UserCheckResultState()
    data class Error(val error: ApiError) : UserCheckResultState()
}

/** Saving the user's details to an existing profile. */
sealed class PhoneVerifyResultState {
    object Loading : PhoneVerifyResultState()
    object Success : PhoneVerifyResultState()
    data class Error(val error: ApiError?) : PhoneVerifyResultState()
}

/** Sending or checking a one-time code. */
sealed class OtpResultState {
    object Loading : OtpResultState()
    data class Sent(val target: String) : OtpResultState()
    data class Error(val error: ApiError?) : OtpResultState()
}
