/*
 * Carries the data for joining a room: whether the caller is waitlisted, the peers present,
 * waitlisted or asking for the stage, the start time, the pinned peer and the stage status. Every
 * property has a default, so a message that lacks a key still decodes, with false, empty lists,
 * nulls and OFF_STAGE filling the gaps.
 */
package zaltevio

import inbound.WebSocketMeetingPeerUser
import inbound.WebSocketStageStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import io.evbenor.core.socket.events.payloadmodel.InboundPayload

/**
 * kotlinx.serialization identifies this class by the serial name below, not by the Kotlin class
 * name, so renaming the class leaves the wire format alone but editing the string does not.
 */
@Serializable
@SerialName("io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel")
data class JoinRoomModel(

    @SerialName("waitlisted") val waitlisted: Boolean=false,

    @SerialName("peers") val peers: List<WebSocketMeetingPeerUser>  = emptyList(),

    //people on a waitlist
    @SerialName("waitlistedPeers") val waitlistedPeers: List<WebSocketWaitlistedPeer> = emptyList(),

    @SerialName("requestToJoinPeersList") val requestToJoinPeersList: List<JoinStageRequestedPeer> = emptyList(),

    @SerialName("startedAt") val startedAt: String? = null,

    @SerialName("pinnedPeerId") val pinnedPeerId: String? = null,

    @SerialName("stageStatus") val stageStatus: WebSocketStageStatus = WebSocketStageStatus.OFF_STAGE

) : InboundPayload() {

    /**
     * This replaces the generated data-class toString, so a new property must be added here by
     * hand; it prints the WebSocket-prefixed name.
     */
    override fun toString(): String = "WebSocketJoinRoomModel(waitlisted=$waitlisted, peers=$peers, waitlistedPeers=$waitlistedPeers, requestToJoinPeersList=$requestToJoinPeersList, startedAt=$startedAt, pinnedPeerId=$pinnedPeerId, stageStatus=$stageStatus)"
}
