package webrtcmodels

import io.evbenor.core.socket.events.payloadmodel.InboundPayload
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The room node's media models: the router's capabilities, a transport it made, RTP parameters.

@Serializable
data class WebRtcRtcpFeedback(val type: String? = null, val parameter: String? = null)

@Serializable
data class WebRtcCodecParameters(
    @SerialName("x-google-start-bitrate") val xGoogleStartBitrate: Int? = null,
    val apt: Int? = null,
    val profileId: Int? = null,
    @SerialName("packetization-mode") val packetizationMode: Int? = null,
    @SerialName("level-asymmetry-allowed") val levelAsymmetryAllowed: Int? = null,
    @SerialName("profile-level-id") val profileLevelId: String? = null,
)

@Serializable
data class WebRtcCodec(
    val kind: String? = null,
    val mimeType: String? = null,
    val preferredPayloadType: Int? = null,
    val clockRate: Int? = null,
    val channels: Int? = null,
    val rtcpFeedback: List<WebRtcRtcpFeedback>? = null,
    val parameters: WebRtcCodecParameters? = null,
    val payloadType: Int? = null,
)

@Serializable
data class WebRtcHeaderExtension(val uri: String? = null, val id: Int? = null, val encrypt: Boolean? = null)

@Serializable
data class RouterHeaderExtension(
    val kind: String? = null,
    val uri: String? = null,
    val preferredId: Int? = null,
    val preferredEncrypt: Boolean? = null,
    val direction: String? = null,
)

/** The router's media capabilities. */
@Serializable
data class RouterRtpCapabilitiesModel(
    val codecs: List<WebRtcCodec>? = null,
    val headerExtensions: List<RouterHeaderExtension>? = null,
) : InboundPayload()

@Serializable
data class WebRtcFingerprint(val algorithm: String? = null, val value: String? = null)

@Serializable
data class WebRtcDtlsParameters(val fingerprints: List<WebRtcFingerprint>? = null, val role: String? = null)

@Serializable
data class WebRtcIceParameters(val usernameFragment: String? = null, val password: String? = null, val iceLite: Boolean? = null)

@Serializable
data class WebRtcIceCandidate(
    val foundation: String? = null,
    val ip: String? = null,
    val port: Int? = null,
    val priority: Long? = null,
    val protocol: String? = null,
    val type: String? = null,
    val tcpType: String? = null,
)

/** A transport the room node made for this peer. */
@Serializable
data class WebRtcTransportModel(
    val id: String? = null,
    val iceParameters: WebRtcIceParameters? = null,
    val iceCandidates: List<WebRtcIceCandidate>? = null,
    val dtlsParameters: WebRtcDtlsParameters? = null,
) : InboundPayload()
