package stats

import callstats.CallStats

/** A producer, consumer or transport of the edge media room handed to the call statistics. */
class ProducerEvent(val enabled: Boolean, val error: Any?, val producer: transport.Producer)

class ConsumerEvent(val enabled: Boolean, val error: Any?, val consumer: transport.Consumer)

class TransportEvent(val enabled: Boolean, val error: Any?, val transport: transport.StreamIds)

/** Reads the call's stats; a new fetcher has no transports to read, so it has none. */
class CallStatsFetcher(private val sources: List<suspend () -> callstats.ProcessedStats> = emptyList()) {
    suspend fun fetch(): CallStats? = if (sources.isEmpty()) null else CallStats(sources.map { it() })
}
