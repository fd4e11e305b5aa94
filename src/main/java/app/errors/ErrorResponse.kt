/*
 * Gson fills these properties from the status, message, errorCode and type JSON fields, and any
 * field missing from the payload stays null.
 */
package app.errors

class ErrorResponse(
        @com.google.gson.annotations.SerializedName("status") val status : String? = null,
        @com.google.gson.annotations.SerializedName("message") val message : String? = null,
        @com.google.gson.annotations.SerializedName("errorCode") val errorCode : Int? = null,
        @com.google.gson.annotations.SerializedName("type") val type : String? = null
)
