// Stand-in for the edge ("hive") media library's transports (a WebRTC peer connection on a device):
// a transport, its producers and consumers take their ids from the media room over the edge
// socket's signalling; session descriptions are plain text and no media flows.
package transport

import app.hive.HiveSFUSocketHandler
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import media.edge.CloseConsumerRequest
import media.edge.ConsumeRequest
import media.edge.ConsumerState
import media.edge.ProduceRequest
import media.common.ProducerKind
import webrtc.AudioTrack
import webrtc.CreateTransportRequest
import webrtc.MediaKind
import webrtc.MediaStreamTrack
import webrtc.RtpTransceiverDirection
import webrtc.SdpType
import webrtc.SessionDescriptionRequest
import webrtc.StreamInfo
import webrtc.TransportRole
import webrtc.VideoEncoding
import webrtc.VideoStreamTrack

/** Options of the factory: the media room's signalling, taken from the thread that makes the factory. */
class JsTransportOptions(val signalling: HiveSFUSocketHandler? = current.get()) {
    companion object {
        private val current = ThreadLocal<HiveSFUSocketHandler?>()

        /** Runs [block] (which makes the factory) with [signalling] as the signalling of new options. */
        inline fun <T> withSignalling(signalling: HiveSFUSocketHandler?, block: () -> T): T {
            set(signalling)
            try {
                return block()
            } finally {
                set(null)
            }
        }

        fun set(signalling: HiveSFUSocketHandler?) = current.set(signalling)
    }
}

class JsTransportConfig(val iceServers: List<webrtc.IceServer>)

/** Makes the send and receive transports. */
class JsTransportFactory(private val options: JsTransportOptions, private val scope: CoroutineScope, private val listener: Any?) {
    fun createSendTransport(config: JsTransportConfig) = StreamIds(RtpTransceiverDirection.SendOnly, options.signalling, config)
    fun createRecvTransport(config: JsTransportConfig) = StreamIds(RtpTransceiverDirection.RecvOnly, options.signalling, config)
}

/** Something a transport tells: its state ("connected", "closed"), or a request to rebuild it ("reconnect_transport"). */
class ConnectionState(val name: String, val payload: Any?)

/** Producer options: the track, its stream, encodings, codec and app data. */
class ZalteVio(
    val track: MediaStreamTrack,
    val stream: Any?,
    val encodings: List<VideoEncoding>?,
    val codec: codecs.OpusCodec?,
    val stopTracks: Boolean,
    val zeroRtpOnPause: Any?,
    val codecOptions: Any?,
    val appData: Map<String, Boolean>?,
)

/** What to consume: a peer's producer, paused or not, with its app data (screen share or not). */
class ConsumerPayload(
    val id: String?,
    val producerId: String,
    val peerId: String,
    val kind: MediaKind,
    val paused: Boolean?,
    val appData: Map<String, Any?>?,
)

/** A consume that failed; it can be tried again. */
class ConsumerFailure(val request: ConsumeRequest, message: String) : Exception(message)

/** A producer or consumer event: a new session description to agree on, or a type ("close"). */
class ProducerEvent(val type: String, val offer: StreamInfo? = null, val onAnswer: suspend (StreamInfo) -> Any? = { null }) {
    val name get() = type
    val payload: Any? get() = offer?.let { mapOf("offerSdp" to it, "callback" to onAnswer) }
}

class Producer(
    val id: String,
    val kind: MediaKind,
    var track: MediaStreamTrack,
    val appData: Map<String, Any?>,
) {
    private val flow = MutableSharedFlow<ProducerEvent>(extraBufferCapacity = 16)
    val events = flow.asSharedFlow()
    val ssrc get() = id.hashCode().toLong() and 0xffffffffL
    var closed = false
        private set
    var paused = false
        private set

    fun replaceTrack(track: MediaStreamTrack) {
        this.track = track
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    fun switchCamera() = (track as? VideoStreamTrack)?.switchCamera()

    /** Its transport closed: it sends no more and a new one must be made (the track stays the app's). */
    fun transportClosed() {
        closed = true
    }

    /** Closing takes the track out of the connection, which asks for a new session description. */
    suspend fun close(reason: String?) {
        if (closed) return
        closed = true
        val offer = StreamInfo(SdpType.Offer, Sdp.of(this, "inactive"))
        flow.emit(ProducerEvent("close", offer) { answer -> answer })
        flow.emit(ProducerEvent("close"))
    }
}

class Consumer(
    val id: String,
    val producerId: String,
    val peerId: String,
    val kind: MediaKind,
    var paused: Boolean,
    val appData: Map<String, Any?>?,
) {
    val track: MediaStreamTrack = (if (kind == MediaKind.Video) VideoStreamTrack() else AudioTrack()).also { it.setEnabled(!paused) }
    val ssrc get() = id.hashCode().toLong() and 0xffffffffL
    private val flow = MutableSharedFlow<ProducerEvent>(extraBufferCapacity = 16)
    val events = flow.asSharedFlow()
    var closed = false
        private set

    fun pause() {
        paused = true
        track.setEnabled(false)
    }

    fun resume() {
        paused = false
        track.setEnabled(true)
    }

    fun stopResumed() = resume()

    fun stopPaused() = pause()

    suspend fun close(reason: String?) {
        if (closed) return
        closed = true
        track.stop()
        flow.emit(ProducerEvent("close"))
    }
}

/** A transport of the media room: send (producers) or receive (consumers). */
class StreamIds(val direction: RtpTransceiverDirection, private val signalling: HiveSFUSocketHandler?, val config: JsTransportConfig) {
    var id: String? = null
        private set
    var connected = false
        private set
    var closed = false
        private set
    private val producers = mutableListOf<Producer>()
    private val consumers = mutableListOf<Consumer>()
    private val states = MutableSharedFlow<ConnectionState>(extraBufferCapacity = 16)
    val events = states.asSharedFlow()

    private val role get() = if (direction == RtpTransceiverDirection.SendOnly) TransportRole.PUBLISHER else TransportRole.SUBSCRIBER

    private fun room() = signalling ?: throw IllegalStateException("no media room signalling")

    /** Asks the media room for the transport. */
    suspend fun initialize() {
        val offer = SessionDescriptionRequest(role, "offer", Sdp.of(this, direction.name))
        id = room().createTransport(CreateTransportRequest(role, offer))?.transport_id?.ifEmpty { null }
            ?: throw IllegalStateException("the media room made no transport")
    }

    suspend fun connect() {
        if (closed) throw IllegalStateException("transport closed")
        connected = true
        states.emit(ConnectionState("connected", this))
    }

    fun close() {
        if (closed) return
        closed = true
        connected = false
        producers.forEach { it.transportClosed() }
        states.tryEmit(ConnectionState("closed", this))
    }

    suspend fun produce(options: ZalteVio): Producer {
        if (closed || !connected) throw IllegalStateException("transport not connected")
        val kind = if (options.track.kind == MediaKind.Audio) ProducerKind.AUDIO else ProducerKind.VIDEO
        val screenShare = options.appData?.get("screenShare") == true
        val offer = SessionDescriptionRequest(role, "offer", Sdp.of(options.track, kind.name))
        val reply = room().produce(ProduceRequest(id!!, kind, !options.track.isEnabled, screenShare, offer))
        if (reply == null || !reply.status) throw IllegalStateException("the media room refused the producer")
        return Producer(reply.producer_id, options.track.kind, options.track, options.appData ?: emptyMap()).also { producers += it }
    }

    /** Answers a session description the media room offers. */
    fun createAnswer(offer: StreamInfo) = StreamInfo(SdpType.Answer, offer.sdp.replace("a=sendonly", "a=recvonly"))

    /** Consumes every producer the peer has. */
    suspend fun consumePeer(peerId: String, appData: Map<String, Any?>) = consume(ConsumeRequest(peer_id = peerId))

    suspend fun retryConsume(failures: List<ConsumerFailure>) = failures.flatMap { consume(it.request) }

    suspend fun consume(payload: ConsumerPayload): Deferred<Consumer> =
        consume(ConsumeRequest(producer_ids = listOf(payload.producerId), peer_id = payload.peerId)).first()

    private suspend fun consume(request: ConsumeRequest): List<CompletableDeferred<Consumer>> {
        if (closed) throw IllegalStateException("transport closed")
        val reply = room().consume(request)
        if (reply == null || (reply.consumers.isEmpty() && request.producer_ids.isNotEmpty())) {
            return listOf(CompletableDeferred<Consumer>().apply { completeExceptionally(ConsumerFailure(request, "the media room made no consumer")) })
        }
        return reply.consumers.map { CompletableDeferred(consumer(it)) }
    }

    private fun consumer(state: ConsumerState) = Consumer(state.consumer_id, state.producer_id, state.peer_id,
        if (state.kind == ProducerKind.AUDIO) MediaKind.Audio else MediaKind.Video, state.paused,
        mapOf("screenShare" to state.screen_share, "peerId" to state.peer_id)).also { consumers += it }

    /** The stats of what the transport sends and receives. */
    fun stats() = listOf(to.o0_2.of(producers.filter { !it.closed }.associate { it.ssrc to it.track },
        consumers.filter { !it.closed }.associate { it.ssrc to it.track }))

    /** Closes the given consumers in the media room. */
    suspend fun closeConsumers(ids: List<String>) = room().closeConsumer(CloseConsumerRequest(ids))
}

private object Sdp {
    fun of(what: Any, media: String) = "v=0\r\no=- ${what.hashCode()} 2 IN IP4 127.0.0.1\r\ns=-\r\nm=$media\r\n"
}
