package inbound

import io.evbenor.core.socket.events.payloadmodel.InboundPayload
import kotlinx.serialization.Serializable

// Payloads of the room node's pushes and replies.

@Serializable
data class WebSocketPeerLeftModel(val peerId: String) : InboundPayload() {
    val id: String get() = peerId
}

typealias WebSocketPeerLeft = WebSocketPeerLeftModel

@Serializable
data class WebSocketPeerMuteModel(val peerId: String) : InboundPayload()

@Serializable
data class WebSocketPeerPinnedModel(val peerId: String? = null) : InboundPayload()

@Serializable
data class WebSocketConsumerClosedModel(val consumerId: String) : InboundPayload()

@Serializable
data class WebSocketConsumerModel(val id: String = "", val peerId: String, val producerId: String = "",
    val kind: String = "video", val rtpParameters: payloadmodels.WebRtcRtpParameters = payloadmodels.WebRtcRtpParameters(),
    val appData: payloadmodels.ProducerAppData? = null) : InboundPayload()

@Serializable
data class WebSocketConsumerResumedModel(val id: String) : InboundPayload()

@Serializable
data class WebSocketProducerClosedModel(val producerId: String) : InboundPayload()

@Serializable
data class WebSocketGetPageModel(val peerIds: List<String> = emptyList()) : InboundPayload()

@Serializable
data class WebSocketWebinarRequestToJoinPeerAdded(val id: String) : InboundPayload()

@Serializable
data class WebSocketWebinarStagePeer(val id: String) : InboundPayload()

/** A peer's device. */
@Serializable
data class ConsumerPeerInfo(val isMobile: Boolean = false, val osName: String? = null)

/** The peer's preset. */
@Serializable
data class ParticipantMetadata(val presetName: String? = null)

/** What a peer may send. */
@Serializable
data class MeetingFlags(
    val canProduceVideo: Boolean = false,
    val canProduceAudio: Boolean = false,
    val hidden: Boolean = false,
    val host: Boolean = false,
) {
    fun isHost() = host
}

/** Why a peer asks to join the stage. */
@Serializable
enum class RequestToJoinType { REQUEST_TO_PRESENT }

typealias DefaultTransitionWrapper = RequestToJoinType

@Serializable
enum class RecorderType { NONE, RECORDER, LIVESTREAMER }

typealias StageStatus = WebSocketStageStatus
