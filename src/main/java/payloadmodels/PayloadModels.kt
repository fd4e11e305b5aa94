package payloadmodels

import kotlinx.serialization.Serializable
import webrtcmodels.WebRtcCodec
import webrtcmodels.WebRtcHeaderExtension

// The room node's producer and consumer payloads.

@Serializable
data class ProducerAppData(var screenShare: Boolean = false, val peerId: String)

@Serializable
data class WebRtcEncoding(val ssrc: Long? = null)

@Serializable
data class WebRtcRtcpParameters(val cname: String? = null, val reducedSize: Boolean? = null, val mux: Boolean? = null)

@Serializable
data class WebRtcRtpParameters(
    val codecs: List<WebRtcCodec>? = null,
    val headerExtensions: List<WebRtcHeaderExtension>? = null,
    val encodings: List<WebRtcEncoding>? = null,
    val rtcp: WebRtcRtcpParameters? = null,
    val mid: String? = null,
)

typealias WebSocketConsumerModel = inbound.WebSocketConsumerModel
typealias WebSocketConsumerClosedModel = inbound.WebSocketConsumerClosedModel
typealias WebSocketConsumerResumedModel = inbound.WebSocketConsumerResumedModel
