/*
 * Collects the producer's event flow, dispatching each message through ProducerEventCollector.
 */
package transport

internal suspend fun Transport.handleProducerCoroutine(stats: ProducerStats) {
    stats.events.collect(
        ProducerEventCollector(this, stats)
    )
}
