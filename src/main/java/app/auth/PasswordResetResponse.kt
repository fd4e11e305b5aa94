package app.auth

/** Reply of users/resetPassword/v2. */
class PasswordResetResponse(
    val status: String? = null,
    val message: String? = null
)
