package app.meeting

/**
 * Each case carries its payload's type in its own place, so a Success<R> is a Result<R, Nothing>.
 */
sealed class Result<out SuccessType, out FailureType> {
    data class Failure<R>(val value: R): Result<Nothing, R>()
    data class Success<R>(val value: R): Result<R, Nothing>()
}
