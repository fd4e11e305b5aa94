/*
 * Logs an error's message text; a null error or message logs "null".
 */
package transport

fun LogErrorMessage(
    error: Throwable?,
    log: (Any?) -> Unit
) = log(error?.message.toString())
