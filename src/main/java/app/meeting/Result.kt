package app.meeting

/**
 * Both cases extend Result<Nothing, Nothing>, so each payload's type is that case's own R.
 */
sealed class Result<SuccessType, FailureType> {
    data class Failure<R>(val value: R): Result<Nothing, Nothing>()
    data class Success<R>(val value: R): Result<Nothing, Nothing>()
}
