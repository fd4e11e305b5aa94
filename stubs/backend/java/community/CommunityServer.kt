// Stand-in for the community server of the community chat: its REST API (the user's communities,
// a community's channels, a channel's messages a page at a time, joining) and its realtime socket
// (socket.io, engine.io 4 over a websocket). It shares the backend stand-in's process and data
// (the organisation's communityEntities) and knows a user by the community token their login got.
package community

import backend.StubBackend
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class CommunityServer private constructor(private val backend: StubBackend) {

    private class Peer(val userId: String, val session: DefaultWebSocketSession) {
        var joined = false
    }

    private lateinit var server: EmbeddedServer<*, *>
    private val peers = CopyOnWriteArrayList<Peer>()
    var baseUrl = ""
        private set

    private fun start(): CommunityServer {
        server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                get("/v1/web/entities") {
                    rest(call) { user -> JsonObject().apply { add("entities", JsonArray().apply { entitiesOf(user).forEach { add(entityJson(it)) } }) } }
                }
                post("/v1/web/entities/join") {
                    rest(call) { user ->
                        val entity = entities().first()
                        synchronized(this@CommunityServer) { if (!isMember(entity, user)) entity.getAsJsonArray("members").add(user) }
                        entityJson(entity)
                    }
                }
                get("/v1/web/entities/{entity}/channels") {
                    rest(call) { user ->
                        val entity = entitiesOf(user).firstOrNull { it.str("uuid") == call.parameters["entity"] } ?: return@rest null
                        JsonObject().apply { add("channels", JsonArray().apply { entity.list("channels").forEach { add(channelJson(it)) } }) }
                    }
                }
                get("/v1/web/entities/{entity}/channels/{channel}/messages") {
                    rest(call) { user ->
                        val entity = entitiesOf(user).firstOrNull { it.str("uuid") == call.parameters["entity"] } ?: return@rest null
                        val channel = entity.list("channels").firstOrNull { it.str("uuid") == call.parameters["channel"] } ?: return@rest null
                        page(channel, call.request.queryParameters["offsetDate"], call.request.queryParameters["limit"]?.toIntOrNull() ?: 40)
                    }
                }
                webSocket("/socket.io/") { serve(this) }
            }
        }
        server.start(wait = false)
        baseUrl = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port } + "/"
        return this
    }

    fun stop() = server.stop(100, 500)

    // ---- data ----

    private fun entities(): List<JsonObject> = backend.communityEntities().map { it.asJsonObject }

    private fun isMember(entity: JsonObject, user: String) = entity.getAsJsonArray("members").any { it.asString == user }

    private fun entitiesOf(user: String) = synchronized(this) { entities().filter { isMember(it, user) } }

    private fun entityJson(e: JsonObject) = JsonObject().apply { addProperty("uuid", e.str("uuid")); addProperty("name", e.str("name")) }

    private fun channelJson(c: JsonObject) = JsonObject().apply { addProperty("uuid", c.str("uuid")); addProperty("name", c.str("name")) }

    /** The channel a member of its community may write to, or null. */
    private fun channelFor(user: String, uuid: String): JsonObject? = entitiesOf(user).flatMap { it.list("channels") }.firstOrNull { it.str("uuid") == uuid }

    private fun messageJson(channel: JsonObject, m: JsonObject) = JsonObject().apply {
        addProperty("uuid", m.str("uuid"))
        addProperty("channelUuid", channel.str("uuid"))
        addProperty("message", m.str("message"))
        addProperty("userUuid", m.str("userUuid"))
        addProperty("userName", backend.userName(m.str("userUuid")))
        addProperty("createdAt", m.str("createdAt"))
        add("reactions", JsonArray().apply { m.list("reactions").forEach { add(reactionJson(channel, m, it)) } })
    }

    private fun reactionJson(channel: JsonObject, m: JsonObject, r: JsonObject) = r.deepCopy().apply {
        addProperty("messageUuid", m.str("uuid")); addProperty("channelUuid", channel.str("uuid"))
    }

    /** The latest `limit` messages before offsetDate (all when none), oldest first. */
    private fun page(channel: JsonObject, offsetDate: String?, limit: Int): JsonObject = synchronized(this) {
        val before = channel.list("messages").filter { offsetDate.isNullOrEmpty() || Instant.parse(it.str("createdAt")) < Instant.parse(offsetDate) }
            .sortedBy { Instant.parse(it.str("createdAt")) }
        JsonObject().apply {
            add("messages", JsonArray().apply { before.takeLast(limit).forEach { add(messageJson(channel, it)) } })
            addProperty("hasMore", before.size > limit)
        }
    }

    // ---- REST ----

    private suspend fun rest(call: ApplicationCall, answer: (String) -> JsonElement?) {
        val user = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.let { backend.communityUser(it) }
        val reply = user?.let(answer)
        when {
            user == null -> call.respondText("""{"message":"Unauthorized"}""", ContentType.Application.Json, HttpStatusCode.Unauthorized)
            reply == null -> call.respondText("""{"message":"Not found"}""", ContentType.Application.Json, HttpStatusCode.NotFound)
            else -> call.respondText(reply.toString(), ContentType.Application.Json)
        }
    }

    // ---- socket ----

    private suspend fun serve(session: DefaultWebSocketSession) {
        val sid = UUID.randomUUID().toString()
        session.send(Frame.Text("""0{"sid":"$sid","upgrades":[],"pingInterval":10000,"pingTimeout":10000,"maxPayload":1000000}"""))
        val pinger = session.launch { while (true) { delay(10000); session.send(Frame.Text("2")) } }
        var peer: Peer? = null
        try {
            for (frame in session.incoming) {
                if (frame !is Frame.Text) continue
                val text = frame.readText()
                when {
                    text == "2" -> session.send(Frame.Text("3"))
                    text.startsWith("40") -> {
                        val auth = if (text.length > 2) JsonParser.parseString(text.substring(2)).asJsonObject else JsonObject()
                        val user = backend.communityUser(auth.str("token").removePrefix("Bearer "))
                        if (user == null) session.send(Frame.Text("""44{"message":"Unauthorized"}"""))
                        else {
                            peer = Peer(user, session).also { peers += it }
                            session.send(Frame.Text("""40{"sid":"$sid"}"""))
                        }
                    }
                    text.startsWith("42") && peer != null -> {
                        val args = JsonParser.parseString(text.substring(2).dropWhile { it.isDigit() }).asJsonArray
                        onEvent(peer, args[0].asString, args.get(1), if (args.size() > 2) args[2].asJsonObject else JsonObject())
                    }
                }
            }
        } finally {
            pinger.cancel()
            peer?.let { peers -= it }
        }
    }

    /** A client's event: (event, its client info, payload); the answers go out as (event, channel or event, client info, payload). */
    private suspend fun onEvent(peer: Peer, event: String, client: JsonElement, payload: JsonObject) {
        if (event == "join_channel") {
            peer.joined = true
            send(peer, "event_status", event, client, JsonObject().apply { addProperty("joined", true) })
            return
        }
        val channel = channelFor(peer.userId, payload.str("channelUuid"))
        val out: JsonObject? = if (channel == null) null else synchronized(this) {
            val messages = channel.getAsJsonArray("messages")
            val message = messages.map { it.asJsonObject }.firstOrNull { it.str("uuid") == payload.str("messageUuid") }
            when (event) {
                "send_message" -> if (payload.str("message").isBlank()) null else storeMessage(channel, peer.userId, payload.str("message"))
                "delete_message" -> if (message == null || message.str("userUuid") != peer.userId) null else {
                    messages.remove(message)
                    JsonObject().apply { addProperty("messageUuid", message.str("uuid")); addProperty("channelUuid", channel.str("uuid")) }
                }
                "send_reaction" -> if (message == null || payload.str("unicode").isEmpty()) null else {
                    JsonObject().apply {
                        addProperty("reactionUuid", UUID.randomUUID().toString()); addProperty("userUuid", peer.userId)
                        addProperty("emojiName", payload.str("emojiName")); addProperty("unicode", payload.str("unicode"))
                    }.also { message.getAsJsonArray("reactions").add(it) }.let { reactionJson(channel, message, it) }
                }
                "delete_reaction" -> {
                    val owner = messages.map { it.asJsonObject }.firstOrNull { m -> m.list("reactions").any { it.str("reactionUuid") == payload.str("reactionUuid") } }
                    val reaction = owner?.list("reactions")?.first { it.str("reactionUuid") == payload.str("reactionUuid") }
                    if (reaction == null || reaction.str("userUuid") != peer.userId) null else {
                        owner.getAsJsonArray("reactions").remove(reaction)
                        reactionJson(channel, owner, reaction)
                    }
                }
                else -> null
            }
        }
        if (out == null) {
            send(peer, "event_status", event, client, JsonObject().apply { addProperty("error", "$event refused") })
            return
        }
        val done = mapOf("send_message" to "message_sent", "delete_message" to "message_deleted", "send_reaction" to "reaction_sent", "delete_reaction" to "reaction_deleted")[event]!!
        broadcast(channel!!, done, client, out)
    }

    /** To every joined socket of a member of the channel's community. */
    private suspend fun broadcast(channel: JsonObject, event: String, client: JsonElement, payload: JsonObject) {
        val entity = synchronized(this) { entities().first { e -> e.list("channels").any { it.str("uuid") == channel.str("uuid") } } }
        peers.filter { it.joined && isMember(entity, it.userId) }.forEach { send(it, event, channel.str("uuid"), client, payload) }
    }

    private suspend fun send(peer: Peer, event: String, about: String, client: JsonElement, payload: JsonObject) {
        val frame = JsonArray().apply { add(event); add(about); add(client); add(payload) }
        try {
            peer.session.send(Frame.Text("42$frame"))
        } catch (e: Exception) {
            peers -= peer
        }
    }

    private fun storeMessage(channel: JsonObject, userId: String, text: String): JsonObject {
        val m = JsonObject().apply {
            addProperty("uuid", UUID.randomUUID().toString()); addProperty("userUuid", userId)
            addProperty("message", text); addProperty("createdAt", Instant.now().toString()); add("reactions", JsonArray())
        }
        channel.getAsJsonArray("messages").add(m)
        return messageJson(channel, m)
    }

    /** A message that a member writes elsewhere (on another device): stored and sent to the channel's sockets. */
    fun say(userId: String, channelUuid: String, text: String) = runBlocking {
        val channel = channelFor(userId, channelUuid) ?: error("$userId is not in $channelUuid")
        broadcast(channel, "message_sent", JsonObject(), synchronized(this@CommunityServer) { storeMessage(channel, userId, text) })
    }

    companion object {
        @JvmStatic
        fun start(backend: StubBackend) = CommunityServer(backend).start()

        private fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

        private fun JsonObject.list(key: String): List<JsonObject> = getAsJsonArray(key)?.map { it.asJsonObject } ?: emptyList()
    }
}
