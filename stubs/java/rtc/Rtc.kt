// Stand-ins for the SFU client library's device, producers and consumers (native on a device), and
// its media-devices helpers: the device loads the router's capabilities and makes transports,
// producers and consumers carry the ids the room node gave them; no media flows.
package rtc

import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import media.SfuDeviceHandler
import rtputils.MediaKind
import rtputils.RtpCapabilities
import transport.ConsumerMessage
import transport.ConsumerPeerInfo
import transport.DtlsParameters
import transport.IceCandidate
import transport.ProducerStats
import transport.Transport
import webrtc.MediaStreamTrack

typealias RemoteInboundStats = tracks.RemoteInboundStats
typealias VideoTrack = webrtc.VideoStreamTrack
typealias AudioTrack = webrtc.AudioTrack

class IceParameters(val usernameFragment: String, val password: String, val iceLite: Boolean)

enum class Protocol {
    UDP, TCP;

    companion object {
        fun fromString(value: String) = valueOf(value.uppercase())
    }
}

enum class IceCandidateType {
    HOST, SRFLX, PRFLX, RELAY;

    companion object {
        fun fromString(value: String) = valueOf(value.uppercase())
    }
}

enum class TcpType {
    ACTIVE, PASSIVE, SO;

    companion object {
        fun fromString(value: String) = valueOf(value.uppercase())
    }
}

/** Something a transport tells the application ("connect", "produce", "connectionstatechange", "close"). */
class TransportEvent(val name: String, val data: Map<String, Any?>?)

/** The device: the router's capabilities, and the transports made from them. */
class Device(private val handler: SfuDeviceHandler) {
    private var capabilities: RtpCapabilities? = null

    val rtpCapabilities: () -> RtpCapabilities? = { capabilities }

    fun load(routerRtpCapabilities: RtpCapabilities) {
        capabilities = routerRtpCapabilities
    }

    fun isLoaded() = capabilities != null

    fun canProduce(kind: MediaKind) = capabilities?.codecs?.any { it.kind == kind } == true

    fun createSendTransport(id: String, iceParameters: IceParameters, iceCandidates: List<IceCandidate>,
        dtlsParameters: DtlsParameters, iceServers: List<tracks.IceServer> = emptyList()) =
        Transport(id, transport.Direction.send, handler.connection(dtlsParameters))

    fun createRecvTransport(id: String, iceParameters: IceParameters, iceCandidates: List<IceCandidate>,
        dtlsParameters: DtlsParameters, iceServers: List<tracks.IceServer> = emptyList()) =
        Transport(id, transport.Direction.recv, handler.connection(dtlsParameters))
}

/** A track sent over a transport, under the id the room node gave it. */
class Producer(val id: String, val localId: String, val track: MediaStreamTrack, val appData: Map<String, Any?>) {
    private val messages = MutableSharedFlow<ConsumerMessage>(extraBufferCapacity = 16)
    val stats = ProducerStats(id, localId, messages)
    val ssrc = localId.hashCode().toLong() and 0xffffffffL
    var closed = false
        private set

    fun close() = close("closed")

    fun close(reason: String) {
        if (closed) return
        closed = true
        track.stop()
        messages.tryEmit(ConsumerMessage("@close", mapOf<Any, Any?>("reason" to reason)))
    }
}

/** A track received over a transport, under the id the room node gave it. */
class Consumer(val id: String, val localId: String, val producerId: String, val kind: MediaKind,
    val track: MediaStreamTrack, val appData: Map<String, Any?>) {
    private val messages = MutableSharedFlow<ConsumerMessage>(extraBufferCapacity = 16)
    val info = ConsumerPeerInfo(id, localId, messages)
    val ssrc = localId.hashCode().toLong() and 0xffffffffL
    var closed = false
        private set

    fun close() {
        if (closed) return
        closed = true
        track.stop()
        messages.tryEmit(ConsumerMessage("@close"))
    }
}

enum class FacingMode { User, Environment }

sealed class MediaResult {
    object Success : MediaResult()
    object Failure : MediaResult()
}

/** A track is usable until it ends. */
fun MediaStreamTrack.asResult(): MediaResult = if (isEnded) MediaResult.Failure else MediaResult.Success

val RemoteInboundStats.videoTracks get() = tracks.filterIsInstance<webrtc.VideoStreamTrack>()
val RemoteInboundStats.audioTracks get() = tracks.filterIsInstance<webrtc.AudioTrack>()

/** The platform's media devices. */
object ProcessedStats {
    suspend fun getVideoDevices(): List<String> = camera.DyteCameraManager.cameras.map { it.id }
}

fun newLocalId() = UUID.randomUUID().toString()
