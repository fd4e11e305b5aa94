package transport

/** Hands the caught failure's message to the errback. */
internal suspend fun logConsumerFailure(
    error: Throwable,
    log: (String) -> Unit,
) {
    // A failure without a message still yields the string "null".
    log(error.message.toString())
}
