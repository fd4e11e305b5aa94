// Stand-ins for WebRTC's value types (ICE servers, session descriptions, encodings) that the media
// managers hand to the native transports.
package webrtc

class IceServer(val urls: List<String>, val username: String, val credential: String)

enum class SdpType { Offer, Pranswer, Answer, Rollback }

/** A session description: its type and SDP text. */
class StreamInfo(val type: SdpType, val sdp: String)

/** One encoding of a sent track. */
class RtpEncodingParameters {
    var ssrc: Long? = null
    var active = true
    var scaleResolutionDownBy: Double? = null
    var bitratePriority: Double? = null
}

typealias VideoEncoding = RtpEncodingParameters
