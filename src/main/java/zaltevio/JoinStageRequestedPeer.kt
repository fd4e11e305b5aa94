/*
 * Describes one peer asking to join the stage, as held in JoinRoomModel's request list; only the
 * id is required.
 */
package zaltevio

import inbound.RequestToJoinType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name, not the class name, identifies this type to kotlinx.serialization.
 */
@Serializable
@SerialName("io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinStageRequestedPeer")
data class JoinStageRequestedPeer(

    @SerialName("id") val peerId: String,

    @SerialName("userId") val userId: String? = null,

    /**
     * Type of the peer's request to join the stage.
     */
    @SerialName("requestToJoinType")
    val requestToJoinType: RequestToJoinType = RequestToJoinType.REQUEST_TO_PRESENT,

    @SerialName("name") val displayName: String? = null

){

    /**
     * The text uses the JSON keys id and name instead of the property names peerId and
     * displayName.
     */
    override fun toString(): String {
        return "WebSocketJoinStageRequestedPeer(" +
            "id=$peerId, " +
            "userId=$userId, " +
            "requestToJoinType=$requestToJoinType, " +
            "name=$displayName)"
    }

}
