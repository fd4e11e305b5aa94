package app.errors

/**
 * A failed API call as the screens see it: the raw error body, the HTTP status (0 when no reply
 * came) and the message to show.
 */
data class ApiError(val body: String?, val code: Int, val message: String?)
