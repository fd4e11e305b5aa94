package transport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.sync.Mutex
import logging.SdkLogger
import media.SfuDeviceHandler
import media.StatsSource
import rtc.Consumer
import rtc.Producer
import rtc.TransportEvent
import rtputils.LocalRtpParameters
import rtputils.MediaKind
import rtputils.RtpCodecParameters
import webrtc.MediaStreamTrack
import webrtc.RtpEncodingParameters

/** A consumer's side the transport listens to: its ids and its messages ("@close", "@getstats"). */
class ConsumerPeerInfo(val id: String, val localId: String, val messages: Flow<ConsumerMessage>)

/** A producer's side the transport listens to: its ids and its requests ("@close", "@replacetrack", ...). */
class ProducerStats(val id: String, val localId: String, val events: Flow<ConsumerMessage>)

class IceCandidate(
    val foundation: String?, val ip: String, val port: Int, val priority: Long,
    val protocol: rtc.Protocol, val type: rtc.IceCandidateType, val tcpType: rtc.TcpType?,
    val transport: String, val relatedAddress: String?, val relatedPort: Int?,
)

/**
 * A send or receive transport of the SFU: its handler's messages become the application's events
 * ("connect", "connectionstatechange"), a produce asks the application for the producer's id
 * ("produce", answered on [returnEvents] with "returnProduce"), and each producer and consumer's
 * requests are served until it closes.
 */
class Transport(override val id: String, val direction: Direction, val handler: SfuDeviceHandler?) : StatsSource {
    private val dispatcher = newSingleThreadContext("Transport-$direction")
    private val scope = CoroutineScope(dispatcher)
    val logger = SdkLogger
    val mutex = Mutex()
    val consumers = mutableMapOf<String, Consumer>()
    private val producers = mutableMapOf<String, Producer>()
    val eventFlow = MutableSharedFlow<ConsumerMessage>(extraBufferCapacity = 64)
    val returnEvents = MutableSharedFlow<TransportEvent>(extraBufferCapacity = 16)
    private val pending = Channel<ConsumerMessage>(Channel.UNLIMITED)

    /** What the application hears, each once and in order. */
    val events: Flow<TransportEvent> = pending.receiveAsFlow().map { TransportEvent(it.type ?: "", it.data?.mapKeys { k -> k.key.toString() }) }

    var closed = false
        private set
    val isClosed get() = closed
    var connectionState = "new"
        private set
    private var remoteDtlsParameters: DtlsParameters? = null
    val localDtlsParameters get() = handler?.localDtlsParameters

    init {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            eventFlow.collect { message ->
                if (message.type == "connectionstatechange") connectionState = message.data?.get("state") as String
                pending.send(message)
            }
        }
        val collector = HandlerFlowCollector(this)
        handler?.listener = { collector.emit(it) }
    }

    fun setRemoteDtlsParameters(dtlsParameters: DtlsParameters) {
        remoteDtlsParameters = dtlsParameters
    }

    fun isRemoteDtlsSet() = remoteDtlsParameters != null

    fun producers() = producers

    fun producerHandle() = handler

    fun onConsumerClosed() = logger.info("MEDIASOUP: Transport: consumer closed")

    fun pauseProducer() = logger.info("MEDIASOUP: Transport: producer paused for an update")

    suspend fun produce(track: MediaStreamTrack, stream: Any?, appData: Map<String, Any?> = emptyMap(), source: String = "") =
        produce(track, stream, null, null, appData, source)

    suspend fun produce(
        track: MediaStreamTrack, stream: Any?, encodings: List<RtpEncodingParameters>?,
        codec: RtpCodecParameters? = null, appData: Map<String, Any?> = emptyMap(), source: String = "",
    ): Producer {
        check(!closed) { "transport closed" }
        check(direction == Direction.send) { "not a send transport" }
        val (localId, rtpParameters) = handler!!.send(track, encodings, codec)
        val producerId = coroutineScope {
            val reply = async(start = CoroutineStart.UNDISPATCHED) { returnEvents.first { it.name == "returnProduce" } }
            eventFlow.emit(ConsumerMessage("produce", mapOf<Any, Any?>("kind" to track.kind, "rtpParameters" to rtpParameters, "appData" to appData)))
            reply.await().data?.get("producerId") as String
        }
        val producer = Producer(producerId, localId, track, appData)
        producers[producerId] = producer
        scope.launch { handleProducerCoroutine(producer.stats) }
        return producer
    }

    suspend fun consume(id: String, producerId: String, source: String, kind: MediaKind, params: LocalRtpParameters, appData: Map<String, Any?>): Consumer {
        check(!closed) { "transport closed" }
        check(direction == Direction.recv) { "not a receive transport" }
        val (localId, track) = handler!!.receive(kind)
        val consumer = Consumer(id, localId, producerId, kind, track, appData)
        consumers[id] = consumer
        scope.launch { ConsumerSubscription(consumer.info, this@Transport).collectMessages() }
        return consumer
    }

    override suspend fun getStats() = handler?.stats() ?: emptyList()

    fun close() {
        if (closed) return
        closed = true
        handler?.close()
        pending.trySend(ConsumerMessage("close"))
        scope.cancel()
        dispatcher.close()
    }
}
