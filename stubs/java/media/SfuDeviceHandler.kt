// Stand-in for the SFU client library's native handler (a WebRTC peer connection on a device): it
// hands out local ids for sent and received tracks, tells its transport to connect on first use
// ("@connect" with the room node's DTLS parameters, then "@connectionstatechange"), and reports
// stats; no media flows.
package media

import handler.ReplaceTrackOptions
import handler.SetMaxSpatialLayerOptions
import handler.SetRtpEncodingParametersOptions
import java.util.UUID
import rtputils.LocalRtpParameters
import rtputils.MediaKind
import rtputils.RtcpParameters
import rtputils.RtpCodecParameters
import to.o0_2
import transport.ConsumerMessage
import transport.DtlsFingerprint
import transport.DtlsParameters
import transport.DtlsRole
import webrtc.AudioTrack
import webrtc.MediaStreamTrack
import webrtc.RtpEncodingParameters
import webrtc.VideoStreamTrack

class SfuDeviceHandler(private val remoteDtlsParameters: DtlsParameters? = null) {
    /** Where the handler's messages go (its transport). */
    var listener: (suspend (ConsumerMessage) -> Unit)? = null
    val localDtlsParameters = DtlsParameters(DtlsRole.client, listOf(DtlsFingerprint("sha-256", UUID.randomUUID().toString())))
    private var connected = false
    private val sending = LinkedHashMap<String, MediaStreamTrack>()
    private val receiving = LinkedHashMap<String, MediaStreamTrack>()

    /** A connection of its own for one transport, to the room node's end with these DTLS parameters. */
    fun connection(remote: DtlsParameters) = SfuDeviceHandler(remote)

    private suspend fun connect() {
        if (connected) return
        connected = true
        listener?.invoke(ConsumerMessage("@connect", mapOf<Any, Any?>("dtlsParameters" to remoteDtlsParameters)))
        listener?.invoke(ConsumerMessage("@connectionstatechange", mapOf<Any, Any?>("state" to "connected")))
    }

    /** Starts sending a track: its local id and RTP parameters. */
    suspend fun send(track: MediaStreamTrack, encodings: List<RtpEncodingParameters>?, codec: RtpCodecParameters?): Pair<String, LocalRtpParameters> {
        connect()
        val localId = UUID.randomUUID().toString()
        sending[localId] = track
        val kind = if (track.kind == webrtc.MediaKind.Video) MediaKind.RTCRtpMediaTypeVideo else MediaKind.RTCRtpMediaTypeAudio
        val sentCodec = codec ?: RtpCodecParameters(kind, if (kind == MediaKind.RTCRtpMediaTypeVideo) "video/VP8" else "audio/opus",
            100, if (kind == MediaKind.RTCRtpMediaTypeVideo) 90000 else 48000, null, mutableMapOf(), mutableListOf())
        val encoding = (encodings?.firstOrNull() ?: RtpEncodingParameters()).also { it.ssrc = ssrcOf(localId) }
        return localId to LocalRtpParameters(sending.size.toString(), mutableListOf(sentCodec), mutableListOf(), mutableListOf(encoding),
            RtcpParameters(true, localId.take(8), true))
    }

    /** Starts receiving: the local id and the track the remote media plays on. */
    suspend fun receive(kind: MediaKind): Pair<String, MediaStreamTrack> {
        connect()
        val localId = UUID.randomUUID().toString()
        val track = if (kind == MediaKind.RTCRtpMediaTypeVideo) VideoStreamTrack() else AudioTrack()
        receiving[localId] = track
        return localId to track
    }

    fun stopSending(localId: String) = sending.remove(localId)

    fun stopReceiving(localId: String) = receiving.remove(localId)

    fun getReceiverStats(localId: String): o0_2 = o0_2.of(emptyMap(), receivingOf(localId))

    // The producer handle's part.
    fun getStats(localId: String): List<o0_2> = listOf(o0_2.of(sending.filterKeys { it == localId }.mapKeys { ssrcOf(it.key) }, emptyMap()))

    fun close(localId: String, reason: String?) = stopSending(localId)

    fun replaceTrack(options: ReplaceTrackOptions) {
        sending[options.localId] = options.track
    }

    fun setEncodingParameters(options: SetRtpEncodingParametersOptions) = Unit

    fun setMaxSpatialLayer(options: SetMaxSpatialLayerOptions) = Unit

    /** The whole connection's stats. */
    fun stats(): List<o0_2> = listOf(o0_2.of(sending.mapKeys { ssrcOf(it.key) }, receiving.mapKeys { ssrcOf(it.key) }))

    fun close() {
        sending.clear()
        receiving.clear()
        connected = false
    }

    private fun receivingOf(localId: String) = receiving.filterKeys { it == localId }.mapKeys { ssrcOf(it.key) }

    companion object {
        fun ssrcOf(localId: String) = localId.hashCode().toLong() and 0xffffffffL
    }
}
