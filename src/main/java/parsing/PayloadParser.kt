package parsing

import envelope.SocketEnvelope
import events.InboundSocketEvent
import events.OutboundSocketEvent
import inbound.WebSocketActiveSpeakerModel
import inbound.WebSocketConsumerClosedModel
import inbound.WebSocketConsumerModel
import inbound.WebSocketGetPageModel
import inbound.WebSocketMeetingPeerUser
import inbound.WebSocketPeerLeftModel
import inbound.WebSocketPeerMuteModel
import inbound.WebSocketPeerPinnedModel
import inbound.WebSocketProducerClosedModel
import inbound.WebSocketRoomMessage
import inbound.WebSocketSelectedPeersModel
import io.evbenor.core.socket.events.payloadmodel.InboundPayload
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import zaltevio.JoinRoomModel
import zaltevio.RoomStateModel
import zaltevio.RouterCapabilitiesModel
import zaltevio.WebRtcCreateTransportModel
import zaltevio.WebSocketWaitlistedPeer

/** Reads a room-node message {"type", "payload"} into an envelope whose payload is the model of its type. */
class PayloadParser(private val json: Json) {

    fun parse(text: String): SocketEnvelope {
        val message = json.parseToJsonElement(text).jsonObject
        val type = message["type"]!!.jsonPrimitive.content
        val event = InboundSocketEvent.of(type)
        val serializer = event?.let { pushes[it] } ?: OutboundSocketEvent.of(type)?.let { replies[it] }
        val payload = message["payload"]
        val model = if (serializer == null || payload == null || (payload is JsonObject && payload.isEmpty())) null
        else json.decodeFromJsonElement(serializer, payload)
        return SocketEnvelope(type, event, model)
    }

    companion object {
        private val pushes: Map<InboundSocketEvent, KSerializer<out InboundPayload>> = mapOf(
            InboundSocketEvent.WEB_SOCKET_PEER_JOINED to WebSocketMeetingPeerUser.serializer(),
            InboundSocketEvent.WEB_SOCKET_PEER_LEFT to WebSocketPeerLeftModel.serializer(),
            InboundSocketEvent.WEB_SOCKET_SELECTED_PEERS to WebSocketSelectedPeersModel.serializer(),
            InboundSocketEvent.WEB_SOCKET_PEER_PINNED to WebSocketPeerPinnedModel.serializer(),
            InboundSocketEvent.WEB_SOCKET_ACTIVE_SPEAKER to WebSocketActiveSpeakerModel.serializer(),
            InboundSocketEvent.WEB_SOCKET_PEER_MUTED to WebSocketPeerMuteModel.serializer(),
            InboundSocketEvent.WEB_SOCKET_PEER_UNMUTED to WebSocketPeerMuteModel.serializer(),
            InboundSocketEvent.WEB_SOCKET_PAUSE_CONSUMER to WebSocketConsumerClosedModel.serializer(),
            InboundSocketEvent.WEB_SOCKET_CLOSE_CONSUMER to WebSocketConsumerClosedModel.serializer(),
            InboundSocketEvent.WEB_SOCKET_NEW_CONSUMER to WebSocketConsumerModel.serializer(),
            InboundSocketEvent.WEB_SOCKET_RESUME_CONSUMER to inbound.WebSocketConsumerResumedModel.serializer(),
            InboundSocketEvent.WEB_SOCKET_PRODUCER_CLOSED to WebSocketProducerClosedModel.serializer(),
            InboundSocketEvent.WEB_SOCKET_ROOM_MESSAGE to WebSocketRoomMessage.serializer(),
            InboundSocketEvent.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED to inbound.WebSocketWebinarRequestToJoinPeerAdded.serializer(),
            InboundSocketEvent.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_WITHDRAWN to inbound.WebSocketWebinarStagePeer.serializer(),
            InboundSocketEvent.WEB_SOCKET_PEER_STARTED_PRESENTING to inbound.WebSocketWebinarStagePeer.serializer(),
            InboundSocketEvent.WEB_SOCKET_PEER_STOPPED_PRESENTING to inbound.WebSocketWebinarStagePeer.serializer(),
            InboundSocketEvent.WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE to inbound.WebSocketWebinarStagePeer.serializer(),
            InboundSocketEvent.WEB_SOCKET_PEER_REMOVED_FROM_STAGE to inbound.WebSocketWebinarStagePeer.serializer(),
            InboundSocketEvent.WEB_SOCKET_PEER_ADDED_TO_STAGE to inbound.WebSocketWebinarStagePeer.serializer(),
            InboundSocketEvent.WEB_SOCKET_WAITLIST_PEER_ADDED to WebSocketWaitlistedPeer.serializer(),
            InboundSocketEvent.WEB_SOCKET_ON_CHAT_MESSAGE to inbound.WebSocketChatMessage.serializer(),
            InboundSocketEvent.WEB_SOCKET_ON_CHAT_MESSAGES to inbound.WebSocketChatMessagesModel.serializer(),
        )
        private val replies: Map<OutboundSocketEvent, KSerializer<out InboundPayload>> = mapOf(
            OutboundSocketEvent.GET_ROOM_STATE to RoomStateModel.serializer(),
            OutboundSocketEvent.GET_ROUTER_RTP_CAPABILITIES to RouterCapabilitiesModel.serializer(),
            OutboundSocketEvent.JOIN_ROOM to JoinRoomModel.serializer(),
            OutboundSocketEvent.CREATE_WEB_RTC_TRANSPORT to WebRtcCreateTransportModel.serializer(),
            OutboundSocketEvent.GET_PAGE to WebSocketGetPageModel.serializer(),
            OutboundSocketEvent.GET_CHAT_MESSAGES to inbound.WebSocketChatMessagesModel.serializer(),
        )
    }
}

/** Picks the room-node messages this client knows out of a push's arguments. */
object MessageTypes {
    fun typeOf(argument: Any?): String? {
        val text = argument as? String ?: return null
        val type = try {
            Json.parseToJsonElement(text).jsonObject["type"]?.jsonPrimitive?.content
        } catch (e: Exception) {
            null
        } ?: return null
        return if (InboundSocketEvent.of(type) != null) text else null
    }
}
