package ixtarix

/**
 * A class that represents the success or failure of an action as an
 * alternative to throwing exceptions.
 *
 * Can hold either a [SuccessT] if the action was successful or a
 * [FailureT] that is inheriting from [IxtarixError] if the action
 * was unsuccessful.
 */

sealed class Result<out SuccessT, out FailureT: IxtarixError> {
  /**
   * Represents a successful action holding the value of type [SuccessT].
   *
   * @property value the associated value with the successful action
   */

  data class Success<out SuccessT>(
    val value: SuccessT
  ): Result<SuccessT, Nothing>()

  /**
   * Represents an unsuccessful action holding the reason of type [FailureT]
   * which is a class that inherits from [IxtarixError].
   *
   * @property reason the reason for the failed action
   */

  data class Failure<out FailureT: IxtarixError>(
    val reason: FailureT
  ): Result<Nothing, FailureT>()
}
