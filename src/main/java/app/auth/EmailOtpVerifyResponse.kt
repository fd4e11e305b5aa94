package app.auth

/** Reply of users/verifyEmailOtp: the login token for the email whose code was right. */
class EmailOtpVerifyResponse(
    val status: String? = null,
    val email: String? = null,
    val loginToken: String? = null
)
