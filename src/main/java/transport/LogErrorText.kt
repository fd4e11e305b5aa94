/*
 * Logs a non-null error's message, which becomes "null" when the message is absent.
 */
package transport

fun LogErrorText(
    error: Throwable,
    log: (String) -> Unit
) = log(error.message.toString())
