package callstats

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import logging.Logger2
import logging.StatsProvider
import media.Consumer
import media.Producer
import media.StatsSource
import metrics.StatsEvent
import observability.DyteLogger
import observer.StatsObserver
import stats.ConsumerEvent
import stats.ProducerEvent
import stats.TransportEvent
import statsevents.ConsumerStatsInfo
import statsevents.ProducerStatsInfo
import statsevents.TransportStatsInfo
import statsinit.PeerStatsInfo

/**
 * The call's statistics: the media managers register their transports, producers and consumers;
 * every ping reads each transport's stats into [CallStatsMeasurements], whose freeze states reach
 * the observer (the meeting's log, or another one given).
 */
class CallStatsClient(private val observer: StatsObserver? = null) : StatsObserver, StatsProvider {
    private val scope = CoroutineScope(Dispatchers.Default)
    override val logger = object : Logger2 {
        override fun info(message: String) = logging.SdkLogger.debug("CallStats::$message")
        override fun error(message: String) = logging.SdkLogger.error("CallStats::$message")
    }
    private val measurements = CallStatsMeasurements(this, this, scope)
    private val sources = CopyOnWriteArrayList<StatsSource>()
    private var ping: Job? = null
    private var audioEnabled = false
    private var videoEnabled = false
    var peerId: String? = null
        private set

    /** The freeze state each consumer was last reported in ("pause" or "resume"), by kind and consumer id. */
    val states = ConcurrentHashMap<String, String>()

    /** The processed stats of the last ping, one per transport. */
    @Volatile var lastStats: List<ProcessedStats> = emptyList()
        private set

    override fun setAudioState(state: String, consumerId: String) = report("audio", state, consumerId)

    override fun setVideoState(state: String, consumerId: String) = report("video", state, consumerId)

    private fun report(kind: String, state: String, consumerId: String) {
        if (states.put("$kind:$consumerId", state) == state) return
        DyteLogger.warn("CallStats::$kind::$state", mapOf("consumerId" to consumerId, "peerId" to (peerId ?: "")))
        observer?.let { if (kind == "audio") it.setAudioState(state, consumerId) else it.setVideoState(state, consumerId) }
    }

    // The edge media manager's calls.
    fun sendPeerInfo(event: StatsEvent) {
        peerId = event.peerId
    }

    fun registerProducer(event: ProducerEvent) = measurements.registerProducer(Producer(event.producer.id, event.producer.ssrc))

    fun registerConsumer(event: ConsumerEvent) = event.consumer.let {
        measurements.registerConsumer(Consumer(it.id, it.ssrc, it.peerId, mapOf("peerId" to it.peerId)))
    }

    fun registerSendTransport(event: TransportEvent) = register(event.transport)

    fun registerRecvTransport(event: TransportEvent) = register(event.transport)

    private fun register(transport: transport.StreamIds) {
        sources += object : StatsSource {
            override val id get() = transport.id ?: ""
            override suspend fun getStats() = transport.stats()
        }
    }

    fun sendVideoToggle(enabled: Boolean) {
        videoEnabled = enabled
    }

    fun sendAudioToggle(enabled: Boolean) {
        audioEnabled = enabled
    }

    fun sendDisconnect() {
        sources.clear()
    }

    // The room node's media manager's calls.
    fun initialize(info: PeerStatsInfo) {
        peerId = info.peerId
    }

    fun registerProducingTransport(info: TransportStatsInfo) {
        sources += info.transport
    }

    fun registerConsumingTransport(info: TransportStatsInfo) {
        sources += info.transport
    }

    fun registerProducer(info: ProducerStatsInfo) = measurements.registerProducer(Producer(info.producer.id, info.producer.ssrc))

    fun unregisterProducer(info: ProducerStatsInfo) = measurements.removeProducer(Producer(info.producer.id, info.producer.ssrc))

    fun registerConsumer(info: ConsumerStatsInfo) = info.consumer.let {
        measurements.registerConsumer(Consumer(it.id, it.ssrc, it.appData["peerId"] as? String, mapOf("peerId" to it.appData["peerId"])))
    }

    fun unregisterConsumer(info: ConsumerStatsInfo) = info.consumer.let {
        measurements.removeConsumer(Consumer(it.id, it.ssrc, null, emptyMap()))
    }

    fun sendCameraToggleEvent(enabled: Boolean) = sendVideoToggle(enabled)

    fun sendMicToggleEvent(enabled: Boolean) = sendAudioToggle(enabled)

    fun onCallLeft() = sendDisconnect()

    fun startPingStats(interval: Long) {
        ping?.cancel()
        ping = scope.launch {
            while (isActive) {
                delay(interval)
                pingStats()
            }
        }
    }

    fun stopPingStats() {
        ping?.cancel()
        ping = null
    }

    /** Reads every transport's stats now. */
    suspend fun pingStats(): List<ProcessedStats> {
        lastStats = sources.map { measurements.getProcessedStats(it, audioEnabled, videoEnabled) }
        return lastStats
    }
}
