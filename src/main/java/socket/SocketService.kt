/*
 * Wraps one Ixtarix socket client for a single room and local peer, connecting to an edge host
 * derived from the base domain with a URL that carries room, peer and token. Incoming frames are
 * routed by integer type to registered message listeners, and connection state changes go to state
 * listeners, through the callback object passed in connect. Connect, send, request-response and
 * disconnect all switch to the work dispatcher. refreshUrl swaps in a new client that has no
 * callback attached, so connect must run again before frames are dispatched; clear drops every
 * listener and closes the client.
 */
package socket

import frames.SocketFrame
import kotlin.random.Random
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.SdkLogger as AppLogger
import ixtarix.ConnectionState
import ixtarix.Result
import ixtarix.Ixtarix
import ixtarix.IxtarixConfiguration
import ixtarix.IxtarixError
import ixtarix.IxtarixListener
import socketlogging.SocketLogger

class SocketService(
    baseDomain: String,
    peerId: String,
    private val roomName: String,
    private val authToken: String,
    private val useMediaV2: Boolean,
    private val workContext: CoroutineDispatcher = Dispatchers.Default,
) : SocketApi {
    /**
     * The peer ID of the local participant on this socket
     */
    private var peerId: String = peerId

    private val edgeHost = formatEdgeHost(baseDomain)
    /**
     * Mutable because refreshUrl rebuilds it with a new peer ID; base domain d gives host
     * socket-edge.d.
     */
    private var socketUrl = formatSocketUrl(edgeHost, this.peerId, roomName, authToken, useMediaV2)
    /**
     * refreshUrl repeats these three settings when building a replacement rather than sharing one
     * configuration object, so a change here must be made there too.
     */
    private var client =
        Ixtarix(
            socketUrl,
            LogBridge,
            IxtarixConfiguration(
                keepAlive = false,
                dropFramesWhenConnecting = false,
                requestsFailWhenDisconnected = true,
            )
        )
    /**
     * Maps a frame type to its listeners; sets left empty by removeListener stay in the map.
     */
    private val listenersByEvent = mutableMapOf<Int, MutableSet<MessageListener>>()

    /**
     * A set of currently registered state listeners
     */
    private val stateListeners = mutableSetOf<StateListener>()

    /**
     * Listener registrations survive the swap, and later sends with a null peer ID use the new ID
     * as their prefix.
     */
    override fun refreshUrl(peerId: String) {
        AppLogger.debug("IxtarixSocketService::refreshUrl::$peerId")
        this.peerId = peerId
        socketUrl = formatSocketUrl(edgeHost, peerId, roomName, authToken, useMediaV2)
        // The old client is closed before the reassignment, after which nothing here refers to it.
        client.close()
        client = Ixtarix(socketUrl, LogBridge, IxtarixConfiguration(
            keepAlive = false,
            dropFramesWhenConnecting = false,
            requestsFailWhenDisconnected = true,
        ))
    }

    /**
     * A failed result is only logged, so this returns normally whether or not the connection
     * succeeded.
     */
    override suspend fun connect() {
        AppLogger.debug("IxtarixSocketService::connect::")
        withContext(workContext) {
            when (val result = client.connect(object : IxtarixListener {
                override fun onFrame(client: Ixtarix, message: SocketFrame) {
                    super.onFrame(client, message)
                    dispatchMessage(message)
                }

                override fun onStateChanged(client: Ixtarix, newState: ConnectionState) {
                    super.onStateChanged(client, newState)
                    // An IllegalArgumentException from a state listener is swallowed here, but it
                    // still ends that forEach pass, so listeners after it miss this state change.
                    try {
                        notifyStateListeners(newState)
                    } catch (_: IllegalArgumentException) {
                        // do nothing
                    }
                }
            })) {
                is Result.Failure -> AppLogger.error("SocketService::connect::failed ${result.reason}")
                is Result.Success -> AppLogger.debug("SocketService::connect::success")
            }
        }
    }

    /**
     * Failures from the client are logged and not thrown.
     */
    override suspend fun send(
        type: Int,
        data: ByteArray?,
        peerId: String?
    ) {
        AppLogger.debug("IxtarixSocketService::send::$type")
        withContext(workContext) {
            // A null peerId becomes the local peer ID, a dash and five random characters, e.g.
            // p1-3k9az, so each such send carries a fresh ID.
            when (val result = client.send(type, peerId ?: createPeerId(this@SocketService.peerId), data)) {
                is Result.Failure -> AppLogger.error("SocketService::send event $type::failed ${result.reason}")
                is Result.Success -> AppLogger.debug("SocketService::send event $type::success")
            }
        }
    }

    /**
     * Removing from a type that has no set does nothing.
     */
    override fun removeListener(
        type: Int,
        listener: MessageListener
    ) {
        listenersByEvent[type]?.remove(listener)
    }

    override fun addListener(
        type: Int,
        listener: MessageListener
    ) {
        // The first listener for a type creates its set; later ones join it, and adding the same
        // listener again has no effect.
        val listeners = listenersByEvent[type]
        if (listeners == null) {
            listenersByEvent[type] = mutableSetOf(listener)
        } else {
            listeners.add(listener)
        }
    }

    override suspend fun disconnect() {
        AppLogger.debug("IxtarixSocketService::disconnect::")
        // Listener registrations are kept, so a later connect resumes dispatching to them.
        withContext(workContext) {
            client.disconnect()
        }
    }

    /**
     * Returns the reply payload as bytes, or null when the reply has no payload or the request
     * fails for any reason other than a timeout.
     */
    override suspend fun requestResponse(
        type: Int,
        data: ByteArray?,
        peerId: String?
    ): ByteArray? {
        AppLogger.debug("IxtarixSocketService::requestResponse::$type")
        return withContext(workContext) {
            when (val result = client.requestResponse(type, peerId ?: createPeerId(this@SocketService.peerId), data)) {
                is Result.Success -> {
                    AppLogger.debug("SocketService::requestResponse event $type::success")
                    result.value.payload?.bytes()
                }

                is Result.Failure -> {
                    val ixtarixError: IxtarixError = result.reason
                    AppLogger.error("SocketService::requestResponse event $type::failure $ixtarixError")
                    when(ixtarixError) {
                        is IxtarixError.Timeout -> throw ResponseTimeoutException("SocketService response timeout after ${ixtarixError.timeoutInMillis}ms")
                        else -> { null }
                    }
                }
            }
        }
    }

    override fun addStateListener(listener: StateListener) {
        stateListeners.add(listener)
    }

    /**
     * Clears all registered listeners and closes the socket client.
     */
    fun clear() {
        // Listeners are cleared before closing, so state changes raised while the client closes
        // find none left to notify.
        AppLogger.debug("IxtarixSocketService::clear::")
        listenersByEvent.clear()
        stateListeners.clear()
        client.close()
    }

    /**
     * Notifies any registered state listeners of the given state
     */
    private fun notifyStateListeners(state: ConnectionState) {
        stateListeners.forEach { it.onConnectionStateChanged(state) }
    }

    /**
     * Frames whose type has no listeners, or only an emptied set, are dropped without logging; the
     * early return skips the lookup when no type has ever been registered or all were cleared.
     */
    private fun dispatchMessage(message: SocketFrame) {
        if (listenersByEvent.isEmpty()) return
        listenersByEvent[message.type]?.takeIf { it.isNotEmpty() }
            ?.forEach { listener ->
                listener.onMessage(message.type, message.peerId, message.payload?.bytes())
            }
    }

    /**
     * Stateless helpers, which is what lets the constructor's property initializers call them.
     */
    companion object {
        /**
         * Characters used for the random suffix of generated peer IDs
         */
        private val alphabet = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
            'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
            'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
            'w', 'x', 'y', 'z'
        )

        private fun formatSocketUrl(
            host: String,
            peerId: String,
            roomName: String,
            authToken: String,
            useMediaV2: Boolean,
        ): String {
            // Room name, peer ID and token are inserted as given, so each must already be valid
            // inside a query string.
            // The system property meeting.socket.url (scheme and host) points it elsewhere, e.g. at a
            // stand-in on this machine.
            val base = System.getProperty("meeting.socket.url") ?: "wss://$host"
            // The path is /ws followed by four query parameters in fixed order: roomID, peerID,
            // authToken, then useMediaV2 as true or false.
            return "$base/ws?roomID=$roomName&peerID=$peerId&authToken=$authToken&useMediaV2=$useMediaV2"
        }

        /**
         * The result is six characters longer than the prefix: the dash and five random ones.
         */
        private fun createPeerId(prefix: String): String {
            return "$prefix-" + randomAlphanumeric(5)
        }

        /**
         * Each character is drawn independently and uniformly from the 36-symbol alphabet, so a
         * length of 5 gives 36^5 = 60,466,176 possible suffixes.
         */
        private fun randomAlphanumeric(length: Int): String {
            return (0 until length)
                .map { alphabet[Random.nextInt(alphabet.size)] }
                .joinToString("")
        }

        /**
         * Prepends a fixed label without checking the domain, e.g. d becomes socket-edge.d.
         */
        private fun formatEdgeHost(domain: String): String {
            return "socket-edge.$domain"
        }
    }

    /**
     * Adapts the socket library's logger interface to the app logger, forwarding each message
     * unchanged to the level with the same name.
     */
    private object LogBridge : SocketLogger {
        override fun debug(message: String) {
            AppLogger.debug(message)
        }

        override fun info(message: String) {
            AppLogger.info(message)
        }

        override fun warn(message: String) {
            AppLogger.warn(message)
        }

        override fun error(message: String) {
            AppLogger.error(message)
        }
    }
}
