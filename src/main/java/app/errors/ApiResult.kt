/*
 * Holds either a success body or an Int code with an optional ErrorResponse.
 */
package app.errors

sealed class ApiResult<out T, out U> {

    data class ApiError<U>(val body: ErrorResponse?, val code: Int) : ApiResult<Nothing, U>()
    data class Success<T>(val body: T) : ApiResult<T, Nothing>()
}
