// Stand-ins for the SFU client library's RTP value types (codecs, header extensions, RTCP and
// sending parameters) that the room-node media manager builds and reads.
package rtputils

enum class MediaKind {
    RTCRtpMediaTypeAudio, RTCRtpMediaTypeVideo;

    companion object {
        fun fromString(kind: String) = if (kind.lowercase() == "video") RTCRtpMediaTypeVideo else RTCRtpMediaTypeAudio
        fun asString(kind: MediaKind) = if (kind == RTCRtpMediaTypeVideo) "video" else "audio"
    }
}

enum class RtpHeaderDirection {
    SendRecv, SendOnly, RecvOnly, Inactive;

    companion object {
        fun fromString(direction: String) = entries.firstOrNull { it.name.lowercase() == direction.lowercase() } ?: SendRecv
    }
}

class RtcpFeedback(val type: String?, val parameter: String?)

class RtpCodecParameters(
    val kind: MediaKind,
    val mimeType: String,
    val preferredPayloadType: Int?,
    val clockRate: Int?,
    val channels: Int?,
    val parameters: MutableMap<String, Any?>,
    val rtcpFeedback: MutableList<RtcpFeedback>,
    val payloadType: Int? = preferredPayloadType,
)

class RtpHeaderExtension(
    val kind: MediaKind,
    var uri: String?,
    val preferredId: Int?,
    val preferredEncrypt: Boolean?,
    val direction: RtpHeaderDirection,
)

class RtpHeaderExtensionParameters(val uri: String?, val id: Int?, val encrypt: Boolean?)

class RtcpParameters(val mux: Boolean?, val cname: String?, val reducedSize: Boolean?)

/** The RTP parameters of one sent or received track. */
class LocalRtpParameters(
    val mid: String?,
    val codecs: MutableList<RtpCodecParameters>,
    val headerExtensions: MutableList<RtpHeaderExtensionParameters>,
    val encodings: MutableList<tracks.RtpEncodingParameters>?,
    val rtcp: RtcpParameters?,
)

typealias RtpCapabilities = transport.RtpCapabilities
