package app.auth

/** A plain reply of the reader API: status and message, and the login token a checked code gives. */
class GenericResponse(
    val status: String? = null,
    val message: String? = null,
    val loginToken: String? = null
)
