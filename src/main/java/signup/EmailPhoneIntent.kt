package signup

/** What the sign-up and code-login screens ask of [EmailPhoneViewModel]. */
sealed class EmailPhoneIntent {
    /** Create the account described by a user JSON (POST users). */
    data class SignUp(val userJson: String) : EmailPhoneIntent()

    /** Log in with an email and a password (POST login). */
    data class SignUpWithPassword(val email: String, val password: String) : EmailPhoneIntent()

    /** Save the user JSON to an existing user's profile (post-payment sign-up). */
    data class ProceedWithUser(val userId: String, val userJson: String) : EmailPhoneIntent()

    /** The screen has stored the session of the last login. */
    object LoginSuccess : EmailPhoneIntent()

    /** Send a one-time code to an email (POST users/sendEmailOtp). */
    data class SendEmailOtp(val email: String, val name: String?, val signUp: Boolean) : EmailPhoneIntent()

    /** Send a one-time code to a phone (GET webhook/user/validate/send/otp). */
    data class SendPhoneOtp(val phone: String, val resend: Boolean) : EmailPhoneIntent()

    /** Check an emailed code, then log in with the login token it gives. */
    data class VerifyEmailOtp(val email: String, val code: String) : EmailPhoneIntent()

    /** Check a phone code, then log in with the login token it gives. */
    data class VerifyPhoneOtp(val phone: String, val otp: String) : EmailPhoneIntent()
}
