package app.errors

/**
 * Every field is nullable, so keys missing from an error body stay null.
 */
class ErrorResponse(
        @yh.c_2("status") val status : String? = null,
        @yh.c_2("message") val message : String? = null,
        @yh.c_2("errorCode") val errorCode : Int? = null,
        @yh.c_2("type") val type : String? = null
)
