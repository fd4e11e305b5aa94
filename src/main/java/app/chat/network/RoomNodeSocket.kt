package app.chat.network

import envelope.SocketEnvelope
import events.InboundSocketEvent
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** A change of the room node's connection. */
sealed class ChatEvent {
    object Connected : ChatEvent()
    class Closed(val code: Int, val message: String) : ChatEvent()
    object Reconnecting : ChatEvent()
    class ReconnectAttempt(val attempt: Int) : ChatEvent()
}

/** Hears the room node's connection changes. */
interface ParticipantMetadata {
    fun onConnectionEvent(event: ChatEvent)
}

typealias ChatEventListener = ParticipantMetadata

/** Query of the room-node connection. */
class AudioStreamStats(val query: Map<String, String>)

/** The socket.io connection to the room node (socket.io-client), each on its own manager with its own query; handlers get the event's first argument. */
class Analytics2(url: String, options: AudioStreamStats) {
    private val socket: Socket = IO.socket(URI.create(url), IO.Options.builder()
        .setTransports(arrayOf("websocket")).setForceNew(true)
        .setQuery(options.query.entries.joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" })
        .build())

    inner class Events(private val register: (String, (Array<Any?>) -> Unit) -> Unit) {
        fun on(event: String, handler: (Any?) -> Unit) = register(event) { args -> handler(args.firstOrNull()) }

        fun onWithAck(event: String, handler: (Array<Any?>, ((Any) -> Unit)?) -> Unit) = register(event) { args ->
            val ack = args.lastOrNull() as? Ack
            handler(if (ack != null) args.copyOfRange(0, args.size - 1) else args, ack?.let { a -> { reply: Any -> a.call(reply) } })
        }

        fun manager() = Events { event, handler -> socket.io().on(event) { handler(it.map { a -> a }.toTypedArray()) } }
    }

    fun socketManager() = Events { event, handler -> socket.on(event) { handler(it.map { a -> a }.toTypedArray()) } }

    fun isConnected() = socket.connected()

    fun connect() {
        socket.connect()
    }

    fun disconnect() {
        socket.disconnect()
    }

    fun emit(event: String, message: String) {
        socket.emit(event, message)
    }

    /** Sends and waits up to 20 s for the acknowledgement: its first argument, "NO ACK" when none comes. */
    suspend fun emitWithAck(event: String, message: String): String? = withTimeoutOrNull(20_000) {
        suspendCancellableCoroutine { continuation ->
            socket.emit(event, arrayOf(message), Ack { args -> if (continuation.isActive) continuation.resume(args.firstOrNull()?.toString()) })
        }
    } ?: "NO ACK"
}

/** Hands the room node's connection changes and messages to who subscribed. */
class CallStats {
    private val connectionListeners = CopyOnWriteArrayList<ParticipantMetadata>()
    private val handlers = HashMap<InboundSocketEvent, CopyOnWriteArrayList<ChannelHandler>>()

    fun addListener(listener: ParticipantMetadata) {
        connectionListeners.add(listener)
    }

    fun addMessageListener(event: InboundSocketEvent, handler: ChannelHandler) {
        synchronized(handlers) { handlers.getOrPut(event) { CopyOnWriteArrayList() } }.add(handler)
    }

    fun emit(event: ChatEvent) = connectionListeners.forEach { it.onConnectionEvent(event) }

    suspend fun publish(envelope: SocketEnvelope) {
        val listeners = synchronized(handlers) { handlers[envelope.event()]?.toList() } ?: return
        listeners.forEach { it.handle(envelope) }
    }
}
