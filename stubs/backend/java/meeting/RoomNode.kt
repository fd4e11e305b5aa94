// Stand-in for the meeting server's room node: socket.io (engine.io 4, websocket transport) with the
// client's JSON envelope {"type", "payload"}, acks, and pushes on "event://server-simple-message".
package meeting

import io.ktor.http.Parameters
import io.ktor.websocket.CloseReason
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.runBlocking
import io.ktor.websocket.readText
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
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
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import meeting.MeetingServer.Companion.str

/** The room-node half of [MeetingServer]: rooms of socket.io peers and the requests they send. */
class RoomNode(private val server: MeetingServer) {

    inner class Peer(val participant: MeetingServer.Participant, val peerId: String, val session: DefaultWebSocketSession) {
        var joined = false
        var waitlisted = false
        var admitted = false
        var audioMuted = true
        var presenting = false
        /** Asking to come on a webinar's stage. */
        var requested = false
        /** A push that follows the reply being sent. */
        var afterReply: (suspend () -> Unit)? = null
        private val acks = AtomicInteger()
        private val awaiting = java.util.concurrent.ConcurrentHashMap<String, suspend () -> Unit>()
        /** The peer's media: its transports (id to "send"/"recv"), producers and consumers. */
        val transports = java.util.concurrent.ConcurrentHashMap<String, String>()
        val producers = CopyOnWriteArrayList<Producer>()
        val consumers = CopyOnWriteArrayList<Consumer>()

        fun user() = buildJsonObject {
            put("id", peerId); put("userId", participant.userId); put("name", participant.name)
            put("audioMuted", audioMuted)
            put("isHost", server.isHost(participant))
            put("stageStatus", if (presenting) "ON_STAGE" else if (requested) "REQUESTED_TO_JOIN_STAGE" else "OFF_STAGE")
            putJsonObject("flags") { put("hidden", false); put("host", server.isHost(participant)) }
        }

        /** A server push: `42<ack>["event://server-simple-message", "{type, payload}"]`. */
        /** A push to a peer whose socket is gone is dropped. */
        suspend fun push(type: String, payload: JsonElement, onAck: (suspend () -> Unit)? = null) {
            val envelope = buildJsonObject { put("type", type); put("payload", payload) }.toString()
            val ackId = acks.incrementAndGet().toString()
            onAck?.let { awaiting[ackId] = it }
            try {
                session.send(Frame.Text("42$ackId" + JsonArray(listOf(JsonPrimitive(PUSH), JsonPrimitive(envelope)))))
            } catch (e: Exception) {
                server.seen += "roomnode lost $peerId"
            }
        }

        /** The client acknowledged a push. */
        suspend fun acked(ackId: String) = awaiting.remove(ackId)?.invoke()

        fun receiving() = transports.entries.firstOrNull { it.value == "recv" }?.key
    }

    /** A producer of a peer: what it sends and the RTP parameters the room node gives its consumers. */
    class Producer(val id: String, val kind: String, val screenShare: Boolean, val rtpParameters: JsonElement)

    class Consumer(val id: String, val producerId: String, val peerId: String)

    private val ids = AtomicInteger()

    private val peers = HashMap<String, MutableList<Peer>>()

    private fun roomPeers(room: String) = synchronized(peers) { peers.getOrPut(room) { CopyOnWriteArrayList() } }

    suspend fun serve(session: DefaultWebSocketSession, query: Parameters) {
        val p = server.participant(query["authToken"])
        val roomName = query["roomURL"]
        if (p == null || roomName != p.room) {
            server.seen += "roomnode refused ${query["peerId"]}"
            session.close(CloseReason(4001, "invalid auth token"))
            return
        }
        val peer = Peer(p, query["peerId"]!!, session)
        val room = roomPeers(roomName)
        room += peer
        server.seen += "roomnode connect ${peer.peerId}"
        session.send(Frame.Text("""0{"sid":"${peer.peerId}","upgrades":[],"pingInterval":1000,"pingTimeout":20000,"maxPayload":1000000}"""))
        // The server pings each second; a client that hears none for 21 seconds counts the link as dropped (a busy host may
        // stall a few seconds; a dropped socket is told by its close).
        val pinger = session.launch {
            while (true) {
                delay(1000)
                session.send(Frame.Text("2"))
            }
        }
        try {
            for (frame in session.incoming) {
                if (frame !is Frame.Text) continue
                val text = frame.readText()
                when {
                    text == "2" -> session.send(Frame.Text("3"))
                    text.startsWith("40") -> session.send(Frame.Text("""40{"sid":"${peer.peerId}"}"""))
                    text.startsWith("42") -> onEvent(roomName, peer, text.substring(2))
                    text.startsWith("43") -> peer.acked(text.substring(2).takeWhile { it.isDigit() })
                }
            }
        } finally {
            pinger.cancel()
            room -= peer
            server.seen += "roomnode close ${peer.peerId}"
            if (peer.joined) room.filter { it.joined }.forEach { it.push("peerLeft", buildJsonObject { put("peerId", peer.peerId) }) }
        }
    }

    /** `<ackId>["event://client-simple-message", "{type, payload}"]`; acks go back as `43<ackId>["reply"]`. */
    private suspend fun onEvent(roomName: String, peer: Peer, body: String) {
        val ackId = body.takeWhile { it.isDigit() }
        val args = Json.parseToJsonElement(body.substring(ackId.length)).jsonArray
        if (args[0].jsonPrimitive.content != REQUEST) return
        val message = Json.parseToJsonElement(args[1].jsonPrimitive.content).jsonObject
        val type = message.str("type")
        server.seen += "roomnode $type ${peer.peerId}"
        val reply = answer(roomName, peer, type, message["payload"])
        if (ackId.isNotEmpty()) {
            val envelope = buildJsonObject { put("type", type); put("payload", reply ?: JsonObject(emptyMap())) }.toString()
            peer.session.send(Frame.Text("43$ackId" + JsonArray(listOf(JsonPrimitive(envelope)))))
        }
        peer.afterReply?.let { peer.afterReply = null; it() }
    }

    private suspend fun answer(roomName: String, peer: Peer, type: String, payload: JsonElement?): JsonElement? {
        val room = roomPeers(roomName)
        val others = { room.filter { it.joined && it !== peer } }
        return when (type) {
            "getRoomState" -> buildJsonObject {
                putJsonObject("roomState") {
                    put("state", "live")
                    putJsonArray("peers") { room.filter { it.joined }.forEach { add(it.user()) } }
                }
            }
            "getRouterRTPCapabilities" -> ROUTER_CAPABILITIES
            "joinRoom" -> {
                val waitingRoom = server.room(roomName).json["waitingRoom"]!!.jsonPrimitive.boolean
                peer.waitlisted = waitingRoom && !server.isHost(peer.participant) && !peer.admitted
                if (peer.waitlisted) {
                    room.filter { it.joined && server.isHost(it.participant) }.forEach {
                        it.push("waitlistPeerAdded", buildJsonObject { put("id", peer.peerId); put("userId", peer.participant.userId); put("name", peer.participant.name) })
                    }
                    return buildJsonObject { put("waitlisted", true) }
                }
                join(room, peer)
            }
            "createWebRtcTransport" -> {
                val producing = payload?.jsonObject?.get("producing")?.jsonPrimitive?.boolean == true
                val id = "transport-${ids.incrementAndGet()}"
                peer.transports[id] = if (producing) "send" else "recv"
                // A new receiving transport gets the room's producers once the peer has its reply (the transport).
                // A host presents from the start, once it receives, and so does anyone in a group call whose preset lets him
                // send audio or video (a webinar's viewer only once let on the stage); one let in from the waiting room joins presenting.
                val preset = server.preset(peer.participant)
                val sends = server.isHost(peer.participant) || preset.str("viewType") == "GROUP_CALL" &&
                    (preset.str("produceAudio") == "ALLOWED" || preset.str("produceVideo") == "ALLOWED")
                val presents = !producing && sends && !peer.admitted && !peer.presenting
                if (presents) peer.presenting = true
                if (!producing) peer.afterReply = {
                    others().forEach { other -> other.producers.forEach { consume(peer, other, it) } }
                    if (presents) peer.push("startedPresenting", buildJsonObject { })
                }
                transport(id)
            }
            "connectWebRtcTransport" -> {
                val id = payload!!.jsonObject.str("transportId")
                buildJsonObject { put("success", peer.transports.containsKey(id)) }
            }
            "produce" -> {
                val body = payload!!.jsonObject
                if (peer.transports[body.str("transportId")] != "send") return buildJsonObject { put("success", false) }
                val producer = Producer("producer-${ids.incrementAndGet()}", body.str("kind"),
                    body["screenShare"]?.jsonPrimitive?.boolean == true, body["rtpParameters"]!!)
                peer.producers += producer
                others().forEach { consume(it, peer, producer) }
                buildJsonObject { put("id", producer.id) }
            }
            "closeProducer" -> {
                val id = payload!!.jsonObject.str("producerId")
                val producer = peer.producers.firstOrNull { it.id == id } ?: return buildJsonObject { put("success", false) }
                peer.producers -= producer
                room.forEach { other ->
                    other.consumers.filter { it.producerId == id }.forEach { consumer ->
                        other.consumers -= consumer
                        other.push("closeConsumer", buildJsonObject { put("consumerId", consumer.id) })
                    }
                }
                buildJsonObject { put("success", true) }
            }
            "unmuteSelfAudio", "muteSelfAudio" -> {
                peer.audioMuted = type == "muteSelfAudio"
                val event = if (peer.audioMuted) "peerMuted" else "peerUnmuted"
                room.filter { it.joined }.forEach { it.push(event, buildJsonObject { put("peerId", peer.peerId) }) }
                buildJsonObject { put("success", true) }
            }
            "getPage" -> {
                val page = payload!!.jsonObject["pageNum"]!!.jsonPrimitive.int
                val perPage = 8
                buildJsonObject { putJsonArray("peerIds") { room.filter { it.joined && it !== peer }.drop(page * perPage).take(perPage).forEach { add(JsonPrimitive(it.peerId)) } } }
            }
            "getChatMessages" -> buildJsonObject { put("messages", JsonArray(server.room(roomName).chat.toList())) }
            "sendChatMessage" -> {
                // The server stamps the message with its time, in seconds, keeps it and sends it to the room.
                val message = JsonObject(payload!!.jsonObject + ("time" to JsonPrimitive(System.currentTimeMillis() / 1000)))
                server.room(roomName).chat += message
                room.filter { it.joined }.forEach { it.push("chatMessage", message) }
                buildJsonObject { put("success", true) }
            }
            "pinParticipant" -> {
                val id = payload?.jsonObject?.get("id")?.jsonPrimitive?.content
                room.filter { it.joined }.forEach { it.push("peerPinned", buildJsonObject { put("peerId", id) }) }
                buildJsonObject { put("success", true) }
            }
            "kickPeer" -> {
                if (!server.isHost(peer.participant)) return buildJsonObject { put("success", false) }
                val id = payload!!.jsonObject.str("id")
                // The removed peer is told; its client leaves on its own.
                room.firstOrNull { it.peerId == id }?.push("kicked", buildJsonObject { })
                buildJsonObject { put("success", true) }
            }
            "kickAll", "muteAllAudio" -> {
                if (!server.isHost(peer.participant)) return buildJsonObject { put("success", false) }
                others().forEach { other ->
                    if (type == "muteAllAudio") other.push("muteAllAudio", buildJsonObject { })
                    else other.push("kicked", buildJsonObject { })
                }
                buildJsonObject { put("success", true) }
            }
            "mutePeerAudio", "mutePeerVideo" -> {
                if (!server.isHost(peer.participant)) return buildJsonObject { put("success", false) }
                val id = payload!!.jsonObject.str("id")
                room.firstOrNull { it.peerId == id }?.push(if (type == "mutePeerAudio") "disableAudio" else "disableVideo", buildJsonObject { })
                buildJsonObject { put("success", true) }
            }
            "acceptWaitlistedPeer", "rejectWaitlistedPeer" -> {
                if (!server.isHost(peer.participant)) return buildJsonObject { put("success", false) }
                val id = payload!!.jsonObject.str("id")
                val waiting = room.firstOrNull { it.peerId == id && it.waitlisted } ?: return buildJsonObject { put("success", false) }
                waiting.waitlisted = false
                waiting.admitted = type == "acceptWaitlistedPeer"
                if (type == "acceptWaitlistedPeer") waiting.push("waitlistAccepted", buildJsonObject { })
                else waiting.push("waitlistRejected", buildJsonObject { })
                buildJsonObject { put("success", true) }
            }
            // A webinar's stage: a peer asks to present, a host answers, the peer starts or stops presenting.
            "requestToJoinStage", "withdrawRequestToJoinStage" -> {
                peer.requested = type == "requestToJoinStage"
                val event = if (peer.requested) "requestToJoinStagePeerAdded" else "requestToJoinStagePeerWithdrawn"
                others().filter { server.isHost(it.participant) }.forEach { it.push(event, buildJsonObject { put("id", peer.peerId) }) }
                buildJsonObject { put("success", true) }
            }
            "acceptPresentingRequest", "rejectPresentingRequest" -> {
                if (!server.isHost(peer.participant)) return buildJsonObject { put("success", false) }
                val accept = type == "acceptPresentingRequest"
                val ids = (payload as? JsonArray)?.map { it.jsonObject.str("id") } ?: listOf(payload!!.jsonObject.str("id"))
                room.filter { it.joined && it.requested && it.peerId in ids }.forEach { asking ->
                    asking.requested = false
                    asking.push(if (accept) "requestToJoinStageAccepted" else "requestToJoinStageRejected", buildJsonObject { })
                    val told = if (accept) "peerAddedToStage" else "peerRejectedToJoinStage"
                    room.filter { it.joined && it !== asking }.forEach { it.push(told, buildJsonObject { put("id", asking.peerId) }) }
                }
                buildJsonObject { put("success", true) }
            }
            "startPresenting", "stopPresenting" -> {
                peer.presenting = type == "startPresenting"
                if (peer.presenting) peer.afterReply = { peer.push("startedPresenting", buildJsonObject { }) }
                val told = if (peer.presenting) "peerStartedPresenting" else "peerStoppedPresenting"
                others().forEach { it.push(told, buildJsonObject { put("id", peer.peerId) }) }
                buildJsonObject { put("success", true) }
            }
            "removePeerFromStage" -> {
                if (!server.isHost(peer.participant)) return buildJsonObject { put("success", false) }
                val target = room.firstOrNull { it.joined && it.presenting && it.peerId == payload!!.jsonObject.str("id") }
                    ?: return buildJsonObject { put("success", false) }
                target.presenting = false
                target.push("removedFromStage", buildJsonObject { })
                room.filter { it.joined && it !== target }.forEach { it.push("peerRemovedFromStage", buildJsonObject { put("id", target.peerId) }) }
                buildJsonObject { put("success", true) }
            }
            "roomMessage" -> {
                others().forEach { it.push("roomMessage", buildJsonObject { put("payload", payload!!) }) }
                buildJsonObject { put("success", true) }
            }
            else -> null
        }
    }

    /** Makes a consumer of a producer for a peer that receives, and resumes it once the peer took it. */
    private suspend fun consume(peer: Peer, owner: Peer, producer: Producer) {
        if (peer.receiving() == null) return
        val consumer = Consumer("consumer-${ids.incrementAndGet()}", producer.id, owner.peerId)
        peer.consumers += consumer
        peer.push("newConsumer", buildJsonObject {
            put("id", consumer.id); put("peerId", owner.peerId); put("producerId", producer.id); put("kind", producer.kind)
            put("rtpParameters", producer.rtpParameters)
            putJsonObject("appData") { put("peerId", owner.peerId); put("screenShare", producer.screenShare) }
        }) {
            server.seen += "roomnode consumer ${consumer.id} taken by ${peer.peerId}"
            peer.push("resumeConsumer", buildJsonObject { put("id", consumer.id) })
        }
    }

    private fun transport(id: String) = buildJsonObject {
        put("id", id)
        putJsonObject("iceParameters") { put("usernameFragment", "u-$id"); put("password", "p-$id"); put("iceLite", true) }
        putJsonArray("iceCandidates") {
            add(buildJsonObject {
                put("foundation", "udpcandidate"); put("ip", "127.0.0.1"); put("port", 40000 + id.hashCode().mod(1000))
                put("priority", 1076302079L); put("protocol", "udp"); put("type", "host")
            })
        }
        putJsonObject("dtlsParameters") {
            put("role", "auto")
            putJsonArray("fingerprints") { add(buildJsonObject { put("algorithm", "sha-256"); put("value", "AF:$id") }) }
        }
    }

    private suspend fun join(room: List<Peer>, peer: Peer): JsonObject {
        val present = room.filter { it.joined && it !== peer }
        peer.joined = true
        present.forEach { it.push("peerJoined", peer.user()) }
        return buildJsonObject {
            put("waitlisted", false)
            putJsonArray("peers") { present.forEach { add(it.user()) } }
            putJsonArray("requestToJoinPeersList") { present.filter { it.requested }.forEach { add(buildJsonObject { put("id", it.peerId) }) } }
            put("startedAt", "2025-12-16T17:00:00.000Z")
        }
    }

    fun connected(): Int = synchronized(peers) { peers.values.sumOf { it.size } }

    /** Pushes a message to every joined peer of a room, e.g. a host's room message or a spotlight. */
    suspend fun pushToRoom(roomName: String, type: String, payload: JsonElement) =
        roomPeers(roomName).filter { it.joined }.forEach { it.push(type, payload) }

    /** Drops a peer's room-node socket as a failing server or link would: it disconnects the client and closes. */
    fun dropSocket(roomName: String, peerId: String) = runBlocking {
        roomPeers(roomName).filter { it.peerId == peerId }.forEach { it.session.send(Frame.Text("41")); it.session.close(CloseReason(CloseReason.Codes.GOING_AWAY, "dropped")) }
    }

    companion object {
        /** The router's codecs (Opus and VP8) and its header extensions. */
        private val ROUTER_CAPABILITIES = Json.parseToJsonElement("""{"codecs":[
            {"kind":"audio","mimeType":"audio/opus","preferredPayloadType":100,"clockRate":48000,"channels":2,"rtcpFeedback":[]},
            {"kind":"video","mimeType":"video/VP8","preferredPayloadType":101,"clockRate":90000,
             "rtcpFeedback":[{"type":"nack","parameter":""},{"type":"ccm","parameter":"fir"}]}],
            "headerExtensions":[{"kind":"video","uri":"urn:3gpp:video-orientation","preferredId":4,"preferredEncrypt":false,"direction":"sendrecv"}]}""")

        const val REQUEST = "event://client-simple-message"
        const val PUSH = "event://server-simple-message"
    }
}
