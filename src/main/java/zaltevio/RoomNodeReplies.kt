package zaltevio

import inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.InboundPayload
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import payloadmodel.ParticipantInfoModel

/** The room as the room node describes it. */
@Serializable
data class RoomState(private val state: String = "", val peers: List<WebSocketMeetingPeerUser> = emptyList()) {
    fun state() = state
}

@Serializable
data class WebSocketWaitlistedPeer(val id: String, val userId: String? = null, val name: String? = null) : InboundPayload()

/** The router's media capabilities. */
typealias RouterCapabilitiesModel = webrtcmodels.RouterRtpCapabilitiesModel

/** A transport the room node made for this peer. */
typealias WebRtcCreateTransportModel = webrtcmodels.WebRtcTransportModel

@Serializable
data class CreateTransportRequest(val forceTcp: Boolean, val producing: Boolean, val consuming: Boolean)

/** The join request: who joins, hidden or not, with the router's capabilities. */
@Serializable
class JoinRoomPayload {
    var participant: ParticipantInfoModel? = null
    var peerId: String? = null
    var isHidden: Boolean = false
    var routerCapabilities: RouterCapabilitiesModel? = null
}
