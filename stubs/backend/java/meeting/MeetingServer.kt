// Stand-in for the meeting server of the live classes (REST API, edge socket, room-node socket.io),
// used by tests and the start command. It keeps rooms and peers in memory and relays between peers.
package meeting

import frames.SocketFrame
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import java.io.File
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import media.common.ProducerKind
import media.edge.GlobalPeerPinningBroadcastResponse
import media.edge.GlobalPeerPinningRequest
import media.edge.KickPeerRequest
import media.edge.KickPeerResponse
import media.edge.MediaPeer
import media.edge.PeerJoinBroadcastResponse
import media.edge.PeerJoinCompleteResponse
import media.edge.PeerLeaveBroadcastResponse
import media.edge.PeerProducerCreateBroadcastResponse
import media.edge.ProducerState
import media.edge.RecorderType
import media.edge.RoomInfo
import media.edge.SelectedPeersResponse
import proto.ChatChannelParticipant
import proto.GetAllChatChannelResponse
import proto.PeerInfo
import proto.PeerInfoResponse
import socket.SocketEvents
import socket.room.GetRoomInfoResponse
import socket.room.JoinRoomRequest
import socket.room.JoinRoomResponse
import socket.room.JoinedPeer
import socket.room.Room as RoomMessage

/**
 * One HTTP server on 127.0.0.1: the meeting REST API at `/`, the edge socket at `/ws` (binary
 * [SocketFrame]s) and the room node at `/socket.io/`. Its data (rooms, participants and their auth
 * tokens, presets, ICE servers) comes from `stubs/backend/meeting.json`.
 */
class MeetingServer private constructor(private val data: JsonObject) {

    /** A participant of the data file, found by the auth token it presents. */
    class Participant(val json: JsonObject) {
        val id get() = json.str("id")
        val userId get() = json.str("userId")
        val name get() = json.str("name")
        val room get() = json.str("room")
        val preset get() = json.str("preset")
    }

    /** A connected peer of the edge socket. */
    inner class EdgePeer(val participant: Participant, val peerId: String, val session: DefaultWebSocketSession) {
        var joined = false
        var waitlisted = false
        var onStage = false
        val producers = CopyOnWriteArrayList<ProducerState>()
        /** Consumers the media room made for this peer: consumer id to the producer's state and owner. */
        val consumers = java.util.concurrent.ConcurrentHashMap<String, Pair<ProducerState, String>>()
        val transports = CopyOnWriteArrayList<String>()

        fun media() = MediaPeer(peerId = peerId, userId = participant.userId, displayName = participant.name,
            producerStates = producers.toList())

        /** A push to a peer whose socket is gone is dropped. */
        suspend fun push(type: Int, payload: ByteArray?) {
            try {
                session.send(Frame.Binary(true, SocketFrame(type, "$peerId-push", payload).encode()))
            } catch (e: Exception) {
                seen += "edge lost $peerId"
            }
        }
    }

    /** A room's live state. */
    inner class Room(val name: String) {
        val edgePeers = CopyOnWriteArrayList<EdgePeer>()
        var pinnedPeerId: String? = null
        /** The chat's history: the room node's messages as JSON, the edge's as protobuf. */
        val chat = CopyOnWriteArrayList<JsonObject>()
        val edgeChat = CopyOnWriteArrayList<proto.ChatMessagePayload>()
        /** The recording running in the room, if any. */
        var recordingId: String? = null
        val json get() = data["rooms"]!!.jsonArray.map { it.jsonObject }.first { it.str("name") == name }
        /** Users (by user id) the host let onto the stage, and those asking to come on. */
        val accepted = java.util.concurrent.CopyOnWriteArraySet<String>()
        val requested = java.util.concurrent.CopyOnWriteArraySet<String>()
        /** Stage news goes out one change at a time, so a host never gets an older list of requests after a newer one. */
        val stageNews = kotlinx.coroutines.sync.Mutex()

        /** Who is on the stage: in a webinar the hosts and those who joined it; in other meetings everyone. */
        fun onStage(peer: EdgePeer) = preset(peer.participant).str("viewType") != "WEBINAR" || isHost(peer.participant) || peer.onStage

        fun stage() = room.RoomStateSnapshot(onStage = edgePeers.filter { onStage(it) }.map { it.participant.userId },
            acceptedToJoinStage = accepted.toList(), requestedToJoinStage = requested.toList())
    }

    private val rooms = HashMap<String, Room>()
    private lateinit var server: EmbeddedServer<*, *>
    private var port = 0

    private val mediaIds = java.util.concurrent.atomic.AtomicInteger()

    /** How many consume requests to refuse next, as a media room that is not ready would. */
    val failConsumes = java.util.concurrent.atomic.AtomicInteger()

    /** Every request and socket event the server saw, oldest first ("GET /path", "edge JOIN_ROOM p-asha"). */
    val seen: MutableList<String> = CopyOnWriteArrayList()
    val roomNode = RoomNode(this)

    /** The chat's uploaded files by id: name, mime type and base64 data. */
    private val files = java.util.concurrent.ConcurrentHashMap<String, JsonObject>()

    /** The log batches the clients sent to the telemetry endpoint. */
    val logBatches: MutableList<JsonObject> = CopyOnWriteArrayList()

    val baseUrl get() = "http://127.0.0.1:$port"

    fun room(name: String) = synchronized(rooms) { rooms.getOrPut(name) { Room(name) } }

    fun participant(token: String?): Participant? = data["participants"]!!.jsonArray.map { Participant(it.jsonObject) }
        .firstOrNull { it.json.str("token") == token }

    fun participantsOf(room: String) = data["participants"]!!.jsonArray.map { Participant(it.jsonObject) }.filter { it.room == room }

    fun tokenOf(participantId: String) = data["participants"]!!.jsonArray.map { it.jsonObject }
        .first { it.str("id") == participantId }.str("token")

    fun isHost(p: Participant) = preset(p)["host"]!!.jsonPrimitive.boolean

    fun preset(p: Participant) = data["presets"]!!.jsonObject[p.preset]!!.jsonObject

    private fun start(port: Int): MeetingServer {
        server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                get("/v2/internals/participant-details") { rest(call) { p -> participantDetails(p) } }
                post("/v2/internals/rooms") { rest(call) { p -> buildJsonObject { put("data", roomData(p)) } } }
                post("/otel/logs") {
                    logBatches += Json.parseToJsonElement(call.receiveText()).jsonObject
                    call.respondText("{}", ContentType.Application.Json)
                }
                get("/location") {
                    seen += "GET /location"
                    call.respondText("""{"ip":"127.0.0.1","city":"Pune","region":"MH","country":"IN","location":"18.5204,73.8567"}""", ContentType.Application.Json)
                }
                get("/iceservers") { rest(call) { buildJsonObject { put("iceServers", data["iceServers"]!!) } } }
                get("/auth/basicUserDetails") { rest(call, call.request.queryParameters["authToken"]) { p -> basicUserDetails(p) } }
                post("/v1/userpreset") { restBody(call) { body -> participant(body.str("authToken"))?.let { userPreset(it) } } }
                // Chat files: stored, then served from the link the upload answers.
                post("/v2/chat/{room}/files") {
                    val file = Json.parseToJsonElement(call.receiveText()).jsonObject
                    rest(call) {
                        val id = "file-${mediaIds.incrementAndGet()}"
                        files[id] = file
                        buildJsonObject { putJsonObject("data") { put("link", "$baseUrl/v2/chat/files/$id/${file.str("name")}") } }
                    }
                }
                get("/v2/chat/files/{id}/{name}") {
                    val file = files[call.parameters["id"]]
                    if (file == null) call.respondText("{}", ContentType.Application.Json, HttpStatusCode.NotFound)
                    else call.respondBytes(Base64.getDecoder().decode(file.str("data")), ContentType.parse(file.str("mimeType")))
                }
                // Recordings (v2): starting while one runs answers the running one; each change is broadcast on the edge.
                post("/v2/recordings") { rest(call) { p -> recording(room(p.room), true) } }
                put("/v2/recordings/{id}") { rest(call) { p -> recording(room(p.room), false) } }
                get("/v2/recordings/active-recording/{meetingId}") { rest(call) { p -> buildJsonObject {
                    putJsonObject("data") { put("id", room(p.room).recordingId ?: "") } } } }
                post("/graphql") { rest(call) { p -> buildJsonObject { putJsonObject("data") { put("session", roomData(p)) } } } }
                webSocket("/ws") { edge(this, call.request.queryParameters) }
                webSocket("/socket.io/") { roomNode.serve(this, call.request.queryParameters) }
            }
        }
        server.start(wait = false)
        this.port = runBlocking { server.engine.resolvedConnectors().first().port }
        return this
    }

    fun stop() = server.stop(100, 500)

    /** Sockets open on the edge and on the room node. */
    fun connectedPeers(): Int = synchronized(rooms) { rooms.values.sumOf { it.edgePeers.size } } + roomNode.connected()

    // ---- REST ----

    private suspend fun rest(call: ApplicationCall, token: String? = bearer(call), answer: suspend (Participant) -> JsonElement) {
        seen += "${call.request.local.method.value} ${call.request.local.uri}"
        val p = participant(token)
        if (p == null) {
            call.respondText("""{"success":false,"error":"invalid auth token"}""", ContentType.Application.Json, HttpStatusCode.Unauthorized)
            return
        }
        call.respondText(answer(p).toString(), ContentType.Application.Json)
    }

    private suspend fun restBody(call: ApplicationCall, answer: (JsonObject) -> JsonElement?) {
        seen += "${call.request.local.method.value} ${call.request.local.uri}"
        val reply = answer(Json.parseToJsonElement(call.receiveText()).jsonObject)
        if (reply == null) call.respondText("""{"success":false}""", ContentType.Application.Json, HttpStatusCode.Unauthorized)
        else call.respondText(reply.toString(), ContentType.Application.Json)
    }

    private fun bearer(call: ApplicationCall) = call.request.headers["Authorization"]?.removePrefix("Bearer ")

    private fun roomData(p: Participant): JsonObject {
        val room = room(p.room).json
        val link = if (room["useHive"]!!.jsonPrimitive.boolean) null else baseUrl
        return buildJsonObject {
            put("title", room.str("title"))
            put("roomNodeLink", link ?: "$baseUrl/hive")
            put("useHive", room["useHive"]!!)
            put("useHiveMedia", room["useHive"]!!)
        }
    }

    private fun participantDetails(p: Participant) = buildJsonObject {
        put("success", true)
        putJsonObject("data") {
            putJsonObject("participant") {
                put("id", p.id); put("userId", p.userId); put("name", p.name); put("picture", JsonPrimitive(null as String?))
            }
            put("preset", presetV2(p))
        }
    }

    private fun presetV2(p: Participant): JsonObject {
        val s = preset(p)
        val host = s["host"]!!.jsonPrimitive.boolean
        return buildJsonObject {
            put("name", p.preset)
            putJsonObject("config") {
                put("viewType", s.str("viewType"))
                putJsonObject("streamsConfig") { put("mobile", s["maxVideo"]!!) }
            }
            putJsonObject("permissions") {
                put("acceptWaitingRequests", host)
                put("waitingRoomType", s.str("waitingRoomType"))
                put("kickParticipant", host)
                put("pinParticipant", host)
                put("muteAudio", host)
                put("muteVideo", host)
                put("stageEnabled", s.str("viewType") == "WEBINAR")
                put("stageAccess", s["stageAccess"]?.jsonPrimitive?.content ?: "NOT_ALLOWED")
                put("acceptStageRequests", host)
                putJsonObject("media") {
                    putJsonObject("audio") { put("canProduce", s.str("produceAudio")) }
                    putJsonObject("video") { put("canProduce", s.str("produceVideo")) }
                    putJsonObject("screenshare") { put("canProduce", if (host) "ALLOWED" else "NOT_ALLOWED") }
                }
                putJsonObject("chat") {
                    putJsonObject("public") { put("canSend", true); put("text", true); put("files", true) }
                    putJsonObject("private") { put("canSend", true); put("canReceive", true); put("text", true); put("files", host) }
                }
                putJsonObject("plugins") { put("can_close", host); put("can_start", host) }
                putJsonObject("polls") { put("can_create", host); put("can_vote", true); put("can_view", true) }
            }
        }
    }

    private fun basicUserDetails(p: Participant) = buildJsonObject {
        putJsonObject("data") {
            putJsonObject("user") { put("id", p.id); put("userId", p.userId); put("name", p.name) }
        }
    }

    /** The v1 preset answer, made from the same preset as the v2 one. */
    private fun userPreset(p: Participant): JsonObject {
        val s = preset(p)
        val host = s["host"]!!.jsonPrimitive.boolean
        return buildJsonObject {
            putJsonObject("data") {
                putJsonObject("preset") {
                    put("presetName", p.preset)
                    putJsonObject("permissions") {
                        put("viewType", s.str("viewType"))
                        put("waitingRoomType", s.str("waitingRoomType"))
                        put("acceptWaitingRequests", host)
                        putJsonObject("host") {
                            put("kickParticipant", host); put("pinParticipant", host); put("muteAudio", host); put("muteVideo", host)
                        }
                        putJsonObject("produce") {
                            putJsonObject("audio") { put("allow", s.str("produceAudio") == "ALLOWED") }
                            putJsonObject("video") { put("allow", s.str("produceVideo") == "ALLOWED") }
                            putJsonObject("screenshare") { put("allow", host) }
                        }
                        putJsonObject("chat") {
                            putJsonObject("chatPublicProps") { put("canSend", true); put("text", true); put("files", true) }
                            putJsonObject("chatPrivateProps") { put("canSend", true); put("canReceive", true); put("text", true); put("files", host) }
                        }
                        putJsonObject("plugins") { put("canClose", host); put("canStart", host) }
                        putJsonObject("polls") { put("canCreate", host); put("canVote", true); put("canView", true) }
                    }
                    putJsonObject("theme") { putJsonObject("grid") { putJsonObject("multi") { put("maxVideoCount", s["maxVideo"]!!) } } }
                }
            }
        }
    }

    // ---- edge socket ----

    private suspend fun edge(session: DefaultWebSocketSession, query: io.ktor.http.Parameters) {
        val p = participant(query["authToken"])
        val room = query["roomID"]?.let { room(it) }
        if (p == null || room == null || p.room != room.name) {
            seen += "edge refused ${query["peerID"]}"
            session.close(CloseReason(4001, "invalid auth token"))
            return
        }
        val peer = EdgePeer(p, query["peerID"]!!, session)
        room.edgePeers += peer
        seen += "edge connect ${peer.peerId}"
        try {
            for (frame in session.incoming) {
                if (frame is Frame.Binary) onEdgeFrame(room, peer, SocketFrame.decode(frame.readBytes()))
            }
        } finally {
            room.edgePeers -= peer
            seen += "edge close ${peer.peerId}"
            // The session ends with its last peer (a room-node client holds an edge socket too), and its chat and recording with it.
            if (room.edgePeers.isEmpty()) { room.edgeChat.clear(); room.recordingId = null }
            if (peer.joined) {
                val left = PeerLeaveBroadcastResponse(participantId = peer.peerId).encode()
                room.edgePeers.filter { it.joined }.forEach { it.push(SocketEvents.Event.PEER_LEAVE_BROADCAST.id, left) }
                selectedPeerChanged(room, peer, 0)
            }
        }
    }

    private suspend fun onEdgeFrame(room: Room, peer: EdgePeer, frame: SocketFrame) {
        val name = (SocketEvents.Event.entries + SocketEvents.RoomEvent.entries + SocketEvents.PeerEvent.entries +
            SocketEvents.BroadcastEvent.entries).firstOrNull { it.idOf() == frame.type }?.name ?: "${frame.type}"
        seen += "edge $name ${peer.peerId}"
        val payload = frame.payload?.bytes()
        val reply: ByteArray? = when (frame.type) {
            SocketEvents.RoomEvent.JOIN_ROOM.id -> {
                JoinRoomRequest.ADAPTER.decode(payload!!)
                val waitingRoom = room.json["waitingRoom"]!!.jsonPrimitive.boolean
                peer.waitlisted = waitingRoom && !isHost(peer.participant)
                JoinRoomResponse(peer = JoinedPeer(peerId = peer.peerId, waitlisted = peer.waitlisted)).encode()
            }
            SocketEvents.RoomEvent.GET_ROOM_INFO.id ->
                GetRoomInfoResponse(room = RoomMessage(createdAt = room.json["createdAt"]!!.jsonPrimitive.long)).encode()
            SocketEvents.Event.JOIN_ROOM.id -> {
                // Tells the room's other sockets who came in (chat meetings refresh their members on it).
                val info = PeerInfoResponse(peer = PeerInfo(peerId = peer.peerId, userId = peer.participant.userId)).encode()
                room.edgePeers.filter { it !== peer }.forEach { it.push(SocketEvents.RoomEvent.JOIN_ROOM.id, info) }
                null
            }
            SocketEvents.RoomEvent.GET_ALL_ADDED_PARTICIPANTS.id -> GetAllChatChannelResponse(participants =
                participantsOf(room.name).map { ChatChannelParticipant(id = it.id, name = it.name, customParticipantId = it.userId) }).encode()
            SocketEvents.Event.SELF_JOIN_COMPLETE.id -> {
                val others = room.edgePeers.filter { it.joined && it !== peer }
                peer.joined = true
                val joined = PeerJoinBroadcastResponse(participant = RecorderType(peerId = peer.peerId,
                    userId = peer.participant.userId, displayName = peer.participant.name)).encode()
                others.forEach { it.push(SocketEvents.Event.PEER_JOINED_BROADCAST.id, joined) }
                // the server picks peers on its own tick, after the newcomer's join has reached the others
                peer.session.launch { delay(1000); selectedPeerChanged(room, peer, 1) }
                PeerJoinCompleteResponse(
                    participants = others.map { it.media() },
                    roomInfo = RoomInfo(pinnedPeerIds = listOfNotNull(room.pinnedPeerId)),
                    selectedPeers = SelectedPeersResponse(audioPeers = others.map { it.peerId }, compulsoryPeers = emptyList()),
                ).encode()
            }
            SocketEvents.Event.KICK_PEER.id -> {
                val target = KickPeerRequest.ADAPTER.decode(payload!!).participant_id
                val ok = isHost(peer.participant) && kick(room, target)
                KickPeerResponse(status = if (ok) "success" else "failed").encode()
            }
            // Chat: a message to the room reaches everyone joined, the sender too; one to peers reaches them and the sender.
            app.chat.model.ChatAction.GET_MESSAGES.id -> proto.ChatMessagesResponse(messages = room.edgeChat.toList()).encode()
            app.chat.model.ChatAction.SEND_MESSAGE_TO_ROOM.id -> {
                val request = proto.RoomMessageRequest.ADAPTER.decode(payload!!)
                val message = chatMessage(peer, request.type, request.text)
                room.edgeChat += message
                val envelope = proto.ChatMessageEnvelope(chatMessage = message).encode()
                room.edgePeers.filter { it.joined }.forEach { it.push(frame.type, envelope) }
                null
            }
            app.chat.model.ChatAction.SEND_MESSAGE_TO_PEERS.id -> {
                val request = proto.PeerMessageRequest.ADAPTER.decode(payload!!)
                val envelope = proto.PrivateChatMessageEnvelope(chatMessage = chatMessage(peer, request.type, request.text)).encode()
                room.edgePeers.filter { it.joined && (it === peer || it.peerId in request.peerIds || it.participant.userId in request.peerIds) }
                    .forEach { it.push(frame.type, envelope) }
                null
            }
            SocketEvents.Event.KICK_ALL.id -> {
                val ok = isHost(peer.participant)
                if (ok) room.edgePeers.filter { it !== peer }.forEach { kick(room, it.peerId) }
                media.edge.KickAllPeersResponse(status = if (ok) "success" else "failed").encode()
            }
            // A host's mute pauses the peers' producers of that kind, as their own toggle would.
            SocketEvents.Event.HOST_CONTROL_PEER.id -> {
                val request = media.edge.HostMediaControlForPeerRequest.ADAPTER.decode(payload!!)
                val targets = room.edgePeers.filter { it.peerId == request.peerId && isHost(peer.participant) }
                targets.forEach { hostPause(room, it, request.audio) }
                media.edge.HostMediaControlForPeerResponse(status = if (targets.isEmpty()) "failed" else "success").encode()
            }
            SocketEvents.Event.HOST_CONTROL_ALL_PEERS.id -> {
                val request = media.edge.HostMediaControlForAllPeerRequest.ADAPTER.decode(payload!!)
                val ok = isHost(peer.participant)
                if (ok) room.edgePeers.filter { it !== peer }.forEach { hostPause(room, it, request.audio) }
                media.edge.HostMediaControlForAllPeerResponse(status = if (ok) "success" else "failed").encode()
            }
            SocketEvents.Event.GLOBAL_PIN_PEER.id -> {
                room.pinnedPeerId = GlobalPeerPinningRequest.ADAPTER.decode(payload!!).participant_id.ifEmpty { null }
                val pin = room.pinnedPeerId?.let { GlobalPeerPinningBroadcastResponse(participantId = it).encode() }
                room.edgePeers.filter { it.joined }.forEach { it.push(SocketEvents.Event.GLOBAL_PEER_PIN_BROADCAST.id, pin) }
                null
            }
            SocketEvents.Event.GET_STAGE_PEERS.id -> room.stage().encode()
            // A webinar's stage, by user id: a peer asks, a host grants or denies, the peer joins or leaves it.
            SocketEvents.Event.GET_STAGE_REQUESTS.id -> stageRequests(room).encode()
            SocketEvents.Event.REQUEST_STAGE_ACCESS.id, SocketEvents.Event.CANCEL_STAGE_REQUEST.id -> {
                val asking = frame.type == SocketEvents.Event.REQUEST_STAGE_ACCESS.id
                if (asking) room.requested += peer.participant.userId else room.requested -= peer.participant.userId
                stageChanged(room, peer, if (asking) hw.StageType.STAGE_TYPE_REQUESTED_STAGE else hw.StageType.STAGE_TYPE_OFF_STAGE)
                null
            }
            SocketEvents.Event.GRANT_STAGE_REQUEST.id, SocketEvents.Event.DENY_STAGE_REQUEST.id -> {
                val grant = frame.type == SocketEvents.Event.GRANT_STAGE_REQUEST.id
                val users = if (grant) dw.GrantStageRequest.ADAPTER.decode(payload!!).userIds else dw.DenyStageRequest.ADAPTER.decode(payload!!).userIds
                if (isHost(peer.participant)) room.edgePeers.filter { it.joined && it.participant.userId in users && it.participant.userId in room.requested }.forEach {
                    room.requested -= it.participant.userId
                    if (grant) room.accepted += it.participant.userId
                    it.push(frame.type, null)
                    stageChanged(room, it, if (grant) hw.StageType.STAGE_TYPE_APPROVED_STAGE else hw.StageType.STAGE_TYPE_OFF_STAGE)
                }
                null
            }
            SocketEvents.Event.JOIN_STAGE.id -> {
                if (peer.participant.userId in room.accepted || preset(peer.participant).str("stageAccess") == "ALLOWED") {
                    room.accepted -= peer.participant.userId
                    peer.onStage = true
                    stageChanged(room, peer, hw.StageType.STAGE_TYPE_ON_STAGE)
                }
                null
            }
            SocketEvents.Event.LEAVE_STAGE.id -> {
                val users = dw.LeaveStageRequest.ADAPTER.decode(payload!!).userIds
                room.edgePeers.filter { it.joined && it.participant.userId in users && (it === peer || isHost(peer.participant)) }.forEach {
                    room.accepted -= it.participant.userId
                    it.onStage = false
                    stageChanged(room, it, hw.StageType.STAGE_TYPE_OFF_STAGE)
                }
                null
            }
            SocketEvents.Event.CREATE_WEBRTC_TRANSPORT.id -> {
                val request = webrtc.CreateTransportRequest.ADAPTER.decode(payload!!)
                val id = "hive-transport-${mediaIds.incrementAndGet()}"
                peer.transports += id
                webrtc.CreateTransportResponse(transport_id = id, description = answer(request.description?.sdp)).encode()
            }
            SocketEvents.Event.PRODUCE.id -> {
                val request = media.edge.ProduceRequest.ADAPTER.decode(payload!!)
                if (request.transport_id !in peer.transports) {
                    media.edge.ProducerCreateResponse(status = false).encode()
                } else {
                    val state = ProducerState(producerId = "hive-producer-${mediaIds.incrementAndGet()}", kind = request.kind,
                        paused = request.paused, screenShare = request.screen_share)
                    peer.producers += state
                    val created = PeerProducerCreateBroadcastResponse(participantId = peer.peerId, producerState = state).encode()
                    room.edgePeers.filter { it.joined && it !== peer }.forEach { it.push(SocketEvents.Event.PEER_PRODUCER_CREATE_BROADCAST.id, created) }
                    media.edge.ProducerCreateResponse(status = true, producer_id = state.producerId,
                        description = answer(request.description?.sdp)).encode()
                }
            }
            SocketEvents.Event.CONSUME.id -> {
                val request = media.edge.ConsumeRequest.ADAPTER.decode(payload!!)
                val owner = room.edgePeers.firstOrNull { it.peerId == request.peer_id }
                val states = owner?.producers?.filter { request.producer_ids.isEmpty() || it.producerId in request.producer_ids }.orEmpty()
                val made = if (failConsumes.getAndUpdate { if (it > 0) it - 1 else 0 } > 0) emptyList() else states.map { state ->
                    val id = "hive-consumer-${mediaIds.incrementAndGet()}"
                    peer.consumers[id] = state to owner!!.peerId
                    media.edge.ConsumerState(consumer_id = id, producer_id = state.producerId, peer_id = owner.peerId,
                        kind = state.kind, paused = state.paused, screen_share = state.screenShare)
                }
                media.edge.ConsumeResponse(consumers = made).encode()
            }
            SocketEvents.Event.TOGGLE_PRODUCER.id -> {
                val request = media.edge.ProducerToggleRequest.ADAPTER.decode(payload!!)
                peer.producers.firstOrNull { it.producerId == request.producer_id }?.let { toggle(room, peer, it, request.pause) }
                null
            }
            SocketEvents.Event.TOGGLE_CONSUMER.id -> {
                val request = media.edge.ConsumerToggleRequest.ADAPTER.decode(payload!!)
                seen += "edge consumer ${request.consumer_id} ${if (request.pause) "paused" else "resumed"}"
                null
            }
            SocketEvents.Event.CLOSE_PRODUCER.id -> {
                val request = media.edge.CloseProducerRequest.ADAPTER.decode(payload!!)
                closeProducer(room, peer, request.producer_id)
                media.edge.CloseProducerResponse(description = answer(request.description?.sdp)).encode()
            }
            SocketEvents.Event.CLOSE_CONSUMER.id -> {
                media.edge.CloseConsumerRequest.ADAPTER.decode(payload!!).consumer_ids.forEach { peer.consumers.remove(it) }
                null
            }
            SocketEvents.Event.RENEGOTIATE_SESSION_DESCRIPTION.id -> null
            SocketEvents.Event.LEAVE_ROOM.id -> {
                peer.producers.toList().forEach { closeProducer(room, peer, it.producerId) }
                if (peer.joined) {
                    peer.joined = false
                    val left = PeerLeaveBroadcastResponse(participantId = peer.peerId).encode()
                    room.edgePeers.filter { it.joined }.forEach { it.push(SocketEvents.Event.PEER_LEAVE_BROADCAST.id, left) }
                    selectedPeerChanged(room, peer, 0)
                }
                media.edge.LeaveRoomResponse(success = true).encode()
            }
            SocketEvents.BroadcastEvent.BROADCAST_MESSAGE.id -> {
                room.edgePeers.filter { it.joined && it !== peer }.forEach { it.push(frame.type, payload) }
                null
            }
            else -> null
        }
        if (reply != null) peer.session.send(Frame.Binary(true, SocketFrame(frame.type, frame.peerId, reply).encode()))
    }

    /** The peers asking to come on the stage. */
    /** The room's pick of peers whose media the others' grids show changed: a peer came in (priority 1) or left (0). */
    private suspend fun selectedPeerChanged(room: Room, peer: EdgePeer, priority: Int) {
        val diff = media.edge.SelectedPeersDiffResponse(entries = listOf(media.edge.SelectedPeersDiffEntry(peer_id = peer.peerId, priority = priority))).encode()
        room.edgePeers.filter { it.joined && it !== peer }.forEach { it.push(SocketEvents.Event.SELECTED_PEER_DIFF.id, diff) }
    }

    private fun stageRequests(room: Room) = dw.GetStageRequestsResponse(requests = room.edgePeers
        .filter { it.joined && it.participant.userId in room.requested }
        .map { dw.StageRequest(peerId = it.peerId, userId = it.participant.userId, displayName = it.participant.name) })

    /** Tells the room a peer's new place on the stage, and the hosts the requests as they now stand. */
    private suspend fun stageChanged(room: Room, peer: EdgePeer, type: hw.StageType) = room.stageNews.withLock {
        val update = hw.PeerStatusUpdate(peerId = peer.peerId, userId = peer.participant.userId, stageType = type).encode()
        room.edgePeers.filter { it.joined }.forEach { it.push(SocketEvents.Event.PEER_STAGE_STATUS_UPDATE.id, update) }
        val requests = stageRequests(room).encode()
        room.edgePeers.filter { it.joined && isHost(it.participant) }.forEach { it.push(SocketEvents.Event.GET_STAGE_REQUESTS.id, requests) }
    }

    /** A session description's answer to an offer. */
    private fun answer(offer: String?) = media.description.Description(type = "answer", sdp = (offer ?: "").replace("a=sendonly", "a=recvonly"))

    /** A chat message from a peer, stamped with the server's time in seconds. */
    private fun chatMessage(peer: EdgePeer, type: Int, text: String) = proto.ChatMessagePayload(type = type,
        userId = peer.participant.userId, displayName = peer.participant.name, content = text, time = System.currentTimeMillis() / 1000)

    /** Pauses or resumes a peer's producer and tells the room. */
    private suspend fun toggle(room: Room, peer: EdgePeer, old: ProducerState, pause: Boolean) {
        val state = old.copy(paused = pause)
        peer.producers[peer.producers.indexOf(old)] = state
        val toggled = media.edge.PeerProducerToggleBroadcastResponse(participantId = peer.peerId, producerState = state).encode()
        room.edgePeers.filter { it.joined }.forEach { it.push(SocketEvents.Event.PEER_PRODUCER_TOGGLE_BROADCAST.id, toggled) }
    }

    private suspend fun hostPause(room: Room, peer: EdgePeer, audio: Boolean) = peer.producers
        .filter { (it.kind == ProducerKind.AUDIO) == audio && !it.paused }.forEach { toggle(room, peer, it, true) }

    /** Starts (or answers the running) recording, or stops it, and tells every socket in the room (a room-node client's too). */
    private suspend fun recording(room: Room, start: Boolean): JsonObject {
        val id = if (start) room.recordingId ?: "rec-${mediaIds.incrementAndGet()}" else room.recordingId
        val changed = start != (room.recordingId != null)
        room.recordingId = if (start) id else null
        val event = if (start) socket.SocketProtocol.SocketEvents.RECORDING_STARTED else socket.SocketProtocol.SocketEvents.RECORDING_STOPPED
        if (changed) room.edgePeers.forEach { it.push(event.id, recordingevents.RecordingEvent(recordingId = id ?: "").encode()) }
        return buildJsonObject { putJsonObject("data") { put("id", id ?: "") } }
    }

    /** Closes a peer's producer and tells the room. */
    private suspend fun closeProducer(room: Room, peer: EdgePeer, producerId: String) {
        val state = peer.producers.firstOrNull { it.producerId == producerId } ?: return
        peer.producers -= state
        room.edgePeers.forEach { other -> other.consumers.entries.removeIf { it.value.first.producerId == producerId } }
        val closed = media.edge.PeerProducerCloseBroadcastResponse(participantId = peer.peerId, producerState = state).encode()
        room.edgePeers.filter { it.joined && it !== peer }.forEach { it.push(SocketEvents.Event.PEER_PRODUCER_CLOSE_BROADCAST.id, closed) }
    }

    /** Sends the kicked peer PeerEvent.KICK and drops its socket; false for an unknown peer. */
    private suspend fun kick(room: Room, peerId: String): Boolean {
        val target = room.edgePeers.firstOrNull { it.peerId == peerId } ?: return false
        target.push(SocketEvents.PeerEvent.KICK.id, null)
        target.session.close(CloseReason(CloseReason.Codes.NORMAL, "kicked"))
        return true
    }

    /** Announces a producer of a peer to the room, as a media server does when a peer starts sending. */
    suspend fun addProducer(roomName: String, peerId: String, producerId: String, audio: Boolean) {
        val room = room(roomName)
        val peer = room.edgePeers.first { it.peerId == peerId }
        val state = ProducerState(producerId = producerId, kind = if (audio) ProducerKind.AUDIO else ProducerKind.VIDEO)
        peer.producers += state
        val created = PeerProducerCreateBroadcastResponse(participantId = peerId, producerState = state).encode()
        room.edgePeers.filter { it.joined && it !== peer }.forEach { it.push(SocketEvents.Event.PEER_PRODUCER_CREATE_BROADCAST.id, created) }
    }

    /** Drops a peer's edge socket as a failing server or link would. */
    fun dropEdgeSocket(roomName: String, peerId: String) = room(roomName).edgePeers.filter { it.peerId == peerId }.forEach { peer ->
        peer.session.launch { peer.session.close(CloseReason(CloseReason.Codes.INTERNAL_ERROR, "dropped")) } }

    /** Tells a room's joined peers that their media room ended (moved to another node), so they join it again. */
    suspend fun terminateMediaRoom(roomName: String, reason: String) {
        val ended = media.edge.MediaRoomTerminationBroadcastResponse(reason = reason).encode()
        room(roomName).edgePeers.filter { it.joined }.forEach { it.push(SocketEvents.Event.MEDIA_ROOM_TERMINATION_BROADCAST.id, ended) }
    }

    companion object {
        fun start(port: Int = 0, file: File = File(System.getProperty("meeting.data", "stubs/backend/meeting.json"))) =
            MeetingServer(Json.parseToJsonElement(file.readText()).jsonObject).start(port)

        internal fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content ?: ""

        private fun Enum<*>.idOf(): Int = when (this) {
            is SocketEvents.Event -> id
            is SocketEvents.RoomEvent -> id
            is SocketEvents.PeerEvent -> id
            is SocketEvents.BroadcastEvent -> id
            else -> -1
        }

        /** The participant id inside an auth token's payload. */
        fun participantIdOf(token: String): String =
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(token.split(".")[1]))).jsonObject.str("participantId")
    }
}
