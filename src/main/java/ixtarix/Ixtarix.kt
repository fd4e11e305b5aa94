package ixtarix

import frames.SocketFrame
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import socketlogging.SocketLogger

/**
 * A binary websocket client: frames of [SocketFrame], requests paired with their replies by message
 * id, and a state machine told to the [IxtarixListener]. After a drop it reconnects on its own while
 * [IxtarixConfiguration.autoReconnect] is set, until [disconnect] is called.
 */
class Ixtarix(private val url: String, val logger: SocketLogger, private val configuration: IxtarixConfiguration) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http = HttpClient(OkHttp, WebSocketsInstaller)
    private val pending = ConcurrentHashMap<String, CompletableDeferred<SocketFrame?>>()
    private var session: DefaultClientWebSocketSession? = null
    private var listener: IxtarixListener? = null
    @Volatile private var closing = false

    @Volatile
    var state: ConnectionState = ConnectionState.Closed
        private set

    suspend fun connect(listener: IxtarixListener): Result<Unit, IxtarixError> {
        this.listener = listener
        closing = false
        setState(ConnectionState.Connecting)
        val error = open()
        if (error != null) {
            setState(ConnectionState.Closed)
            return Result.Failure(error)
        }
        setState(ConnectionState.Connected)
        return Result.Success(Unit)
    }

    private suspend fun open(): IxtarixError? = try {
        val opened = http.webSocketSession(url)
        session = opened
        listener?.onOpen(this)
        scope.launch { read(opened) }
        null
    } catch (e: Exception) {
        logger.warn("Ixtarix: connect to $url failed: $e")
        listener?.onError(this, e)
        IxtarixError.ConnectionFailed(e.message ?: e.toString())
    }

    private suspend fun read(opened: DefaultClientWebSocketSession) {
        try {
            for (frame in opened.incoming) {
                when (frame) {
                    is Frame.Binary -> deliver(SocketFrame.decode(frame.readBytes()))
                    is Frame.Text -> listener?.onMessage(this, Message.Text(frame.readText()))
                    else -> Unit
                }
            }
        } catch (e: Exception) {
            logger.warn("Ixtarix: read failed: $e")
        }
        // Requests still waiting get no answer from this connection.
        pending.values.forEach { it.complete(null) }
        pending.clear()
        if (closing || session !== opened) return
        val reason = try { opened.closeReason.await() } catch (e: Exception) { null }
        val code = reason?.code?.toInt() ?: 1006
        listener?.onClosed(this, code, reason?.message ?: "")
        setState(ConnectionState.Disconnected(code, reason?.message ?: ""))
        if (configuration.autoReconnect) reconnect()
    }

    private suspend fun reconnect() {
        setState(ConnectionState.Reconnecting)
        for (attempt in 1..configuration.maxReconnectionAttempts) {
            delay(1000L * attempt)
            if (closing) return
            setState(ConnectionState.AttemptingReconnect(attempt))
            if (open() == null) {
                setState(ConnectionState.Reconnected)
                setState(ConnectionState.Connected)
                return
            }
            setState(ConnectionState.ReconnectAttemptFailed(attempt))
        }
        setState(ConnectionState.Closed)
    }

    private fun deliver(frame: SocketFrame) {
        val waiting = pending.remove(frame.peerId)
        if (waiting != null) waiting.complete(frame) else listener?.onFrame(this, frame)
    }

    private fun setState(newState: ConnectionState) {
        state = newState
        listener?.onStateChanged(this, newState)
    }

    suspend fun send(type: Int, id: String, data: ByteArray?): Result<Unit, IxtarixError> {
        val current = session
        if (current == null || state != ConnectionState.Connected) {
            if (state == ConnectionState.Connecting && !configuration.dropFramesWhenConnecting) {
                delay(100)
                return send(type, id, data)
            }
            return Result.Failure(IxtarixError.NotConnected)
        }
        return try {
            current.send(Frame.Binary(true, SocketFrame(type, id, data).encode()))
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Failure(IxtarixError.SendFailed(e.message ?: e.toString()))
        }
    }

    suspend fun requestResponse(type: Int, id: String, data: ByteArray?): Result<SocketFrame, IxtarixError> {
        if (state != ConnectionState.Connected && configuration.requestsFailWhenDisconnected) {
            return Result.Failure(IxtarixError.NotConnected)
        }
        val reply = CompletableDeferred<SocketFrame?>()
        pending[id] = reply
        val sent = send(type, id, data)
        if (sent is Result.Failure) {
            pending.remove(id)
            return sent
        }
        val frame = withTimeoutOrNull(configuration.responseTimeoutInMillis) { reply.await() ?: return@withTimeoutOrNull null }
        pending.remove(id)
        return when {
            frame != null -> Result.Success(frame)
            reply.isCompleted -> Result.Failure(IxtarixError.NotConnected)
            else -> Result.Failure(IxtarixError.Timeout(configuration.responseTimeoutInMillis))
        }
    }

    fun disconnect() {
        closing = true
        val current = session ?: return
        session = null
        setState(ConnectionState.Closing)
        scope.launch {
            try {
                current.close(CloseReason(CloseReason.Codes.NORMAL, "client disconnect"))
            } catch (e: Exception) {
                logger.warn("Ixtarix: close failed: $e")
            }
            setState(ConnectionState.Closed)
        }
    }

    fun close() {
        disconnect()
        scope.launch {
            delay(200)
            http.close()
            scope.cancel()
        }
    }
}
