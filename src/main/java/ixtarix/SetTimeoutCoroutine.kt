/*
 * Waits timeoutInMillis and then runs onTimeout, unless the calling coroutine is cancelled first,
 * in which case the callback is skipped and the cancellation is rethrown; each outcome is logged
 * through client.logger.
 */
package ixtarix

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withTimeout

suspend fun setTimeoutCoroutine(
    timeoutInMillis: Long,
    client: Ixtarix,
    onTimeout: () -> Unit,
) {
    try {
        // Suspends until the timeout elapses or the surrounding job is cancelled
        withTimeout(timeoutInMillis) {
            awaitCancellation()
        }
    } catch (e: TimeoutCancellationException) {
        // This catch must come before the CancellationException one, since
        // TimeoutCancellationException is a subclass of it.
        client.logger.d("Ixtarix: Timeout in setTimeout()")
        onTimeout()
    } catch (e: CancellationException) {
        client.logger.d("Ixtarix: Timeout cancelled!")
        throw e
    } catch (e: Exception) {
        client.logger.d("Ixtarix: setTimeout exception -> $e")
    }
}
