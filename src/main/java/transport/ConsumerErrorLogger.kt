package transport

/** Hands the completion cause's message (or "null") to the callback. */
internal suspend fun logConsumerError(
    error: Throwable?,
    log: (Any?) -> Unit,
) {
    // A null error or a null message both become the string "null"; nothing is thrown.
    log(error?.message.toString())
}
