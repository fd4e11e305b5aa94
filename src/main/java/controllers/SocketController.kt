/*
 * Turns connection events from two socket clients, a chat connection and a socket service, into
 * meeting-level callbacks (connecting, connected, reconnected, disconnected, connect failed,
 * rejoin) for registered MeetingController listeners. init must run first: it binds both sockets
 * from the container and registers listeners that launch their handlers on a single-threaded
 * coroutine scope. One set of handlers, chosen by usingNewSocket, maps socket state to these
 * public events. A second set, registered on both sockets, joins the room or signals the lifecycle
 * emitter on connect, and starts a reconnect with a fresh peer id on an abnormal close. The flags
 * reconnecting, rejoinRequested and initialized are shared by these paths and reset when a
 * connection succeeds.
 */
package controllers

import listeners.MeetingController
import events.ControllerLifecycle
import events.EventEmitter as Emitter
import app.chat.network.ChatConnection
import app.chat.network.ChatEvent
import app.chat.network.ChatEventListener
import messages.JoinRoomMessage
import messages.JoinRoomPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import logging.SdkLogger as Logger
import socket.SocketApi
import socket.SocketEvents
import socket.StateListener
import ixtarix.ConnectionState

class SocketController(
    private val controllerContainer: ConsumerPeerInfo
) : Emitter<MeetingController>() {
    private lateinit var oldSocket: ChatConnection
    private lateinit var newSocket: SocketApi
    private lateinit var internalEmitter: Emitter<ControllerLifecycle>

    /**
     * Set while a reconnect is in progress so that repeated close events start only one; cleared
     * in onSocketConnected.
     */
    private var reconnecting: Boolean = false
    private var usingNewSocket: Boolean = false
    /**
     * False until the first successful connect; decides whether a connect is reported as
     * onConnected or onReconnected, and whether a connecting state means a first attempt or a
     * rejoin.
     */
    private var initialized: Boolean = false
    /**
     * Limits onRejoin from requestRejoin to one per outage; cleared on the next connect.
     */
    private var rejoinRequested: Boolean = false
    private lateinit var refreshScheduler: DefaultTransitionWrapper
    /**
     * hasSession treats any nonzero value as a session, so the starting value of -1 counts as one.
     */
    private var sessionId: Long = -1
    private fun hasSession(): Boolean {
        return sessionId != 0L
    }

    /**
     * Reports failure only before the first successful connect; a closed state after that emits
     * nothing here.
     */
    private fun notifyConnectFailed() {
        if (!initialized) {
            emit {
                onConnectFailed()
            }
        }
    }

    private fun onSocketConnected() {
        reconnecting = false
        rejoinRequested = false
        if (!initialized) {
            emit {
                onConnected()
            }
        } else {
            emit {
                onReconnected()
            }
        }
        // Set after the emit so that the first connect still reports onConnected.
        initialized = true
    }

    private fun onSocketConnecting() {
        if (!initialized) {
            emit {
                onConnecting()
            }
        } else {
            // After the first connect, a connecting state means the link dropped, so listeners are
            // asked to rejoin instead of receiving onConnecting.
            requestRejoin()
        }
    }

    fun onSocketDisconnected() {
        emit {
            onDisconnected()
        }
    }

    /**
     * Public-event handler for the socket service, active only when init gets usingNewSocket =
     * true; the state's text is forwarded to the connection controller, and states other than
     * these four emit nothing.
     */
    private fun onNewSocketState(newState: ConnectionState) {
        Logger.instance.debug("SocketController::$newState")
        controllerContainer.connectionController.onSocketStateChanged(newState.toString())
        when (newState) {
            is ConnectionState.Connected -> {
                Logger.instance.debug("SocketController Connection::SocketService Connected")
                onSocketConnected()
            }

            is ConnectionState.Connecting -> {
                Logger.instance.debug("SocketController Connection::SocketService Connecting")
                onSocketConnecting()
            }

            is ConnectionState.Closed -> {
                Logger.instance.debug("SocketController Connection::SocketService ConnectFailed")
                notifyConnectFailed()
            }

            is ConnectionState.Disconnected -> {
                Logger.instance.debug("SocketController Connection::SocketService Disconnected")
                onSocketDisconnected()
            }

            else -> {
            }
        }
    }

    private suspend fun handleNewSocketState(newState: ConnectionState) {
        Logger.instance.debug("SocketController::New::$newState")
        when (newState) {
            is ConnectionState.Connected -> {
                // With sockets enabled, a socket-service connect triggers the room join in
                // chat-connection mode, but in socket-service mode it only signals the lifecycle
                // emitter.
                if (controllerContainer.meetingInfo.isSocketEnabled) {
                    if (!usingNewSocket) {
                        joinRoomIxtarixSocketService()
                    } else {
                        internalEmitter.emit {
                            onEmit()
                        }
                    }
                }
            }

            is ConnectionState.Disconnected -> {
                // 1000 is a normal closure; anything else triggers a rejoin
                if (newState.code != 1000) {
                    reconnectSocketsWithNewPeerId()
                }
            }

            else -> {
            }
        }
    }

    /**
     * Chat-connection counterpart of onNewSocketState, used when usingNewSocket is false; it has
     * no mapping for connecting or failed states.
     */
    private fun onOldSocketEvent(event: ChatEvent) {
        when (event) {
            is ChatEvent.Connected -> {
                Logger.instance.debug("SocketController Connection::SocketIO Connected")
                onSocketConnected()
            }

            is ChatEvent.Closed -> {
                Logger.instance.debug("SocketController Connection::SocketIO Disconnected")
                onSocketDisconnected()
            }

            else -> {
            }
        }
    }

    private suspend fun handleOldSocketEvent(event: ChatEvent) {
        Logger.instance.debug("SocketController::Old::$event")
        when (event) {
            is ChatEvent.Connected -> {
                // In socket-service mode a chat connect signals nothing.
                if (!usingNewSocket) {
                    internalEmitter.emit {
                        onEmit()
                    }
                }
            }

            is ChatEvent.Closed -> {
                // A disconnect requested by the client itself needs no rejoin
                if (event.message != "io client disconnect") {
                    reconnectSocketsWithNewPeerId()
                }
            }

            else -> {
            }
        }
    }

    /**
     * Drops the sockets, moves them to the new peer id from peerInfo and connects again; the chat
     * connection is touched only in chat-connection mode, while the socket service is cycled in
     * both modes.
     */
    private suspend fun reconnectSocketsWithNewPeerId() {
        Logger.instance.debug("SocketController: reconnectSocketsWithNewPeerId $reconnecting")
        // A second close that arrives before the next connect returns here, so the sockets are not
        // torn down twice.
        if (reconnecting) {
            Logger.instance
                .debug("SocketController::reconnectSocketsWithNewPeerId::already in reconnection")
            return
        }

        reconnecting = true
        internalEmitter.emit {
            onReconnecting()
        }
        if (!usingNewSocket) oldSocket.disconnect()
        newSocket.disconnect()

        val newPeerId = controllerContainer.peerInfo.newPeerId
        Logger.instance.debug(
            "SocketController::reconnectSocketsWithNewPeerId::rejoining with new peerId $newPeerId"
        )
        if (!usingNewSocket) oldSocket.joinRoom(newPeerId)
        // The URL is refreshed before connect so that the reconnect uses the new peer id.
        newSocket.refreshUrl(newPeerId)

        // onRejoin is emitted here only in chat-connection mode; in socket-service mode it comes
        // from requestRejoin once the service reports connecting.
        if (!usingNewSocket) {
            oldSocket.connect()
            emit {
                onRejoin()
            }
        }
        newSocket.connect()
    }

    private fun requestRejoin() {
        // Example: after the first connect, two connecting states in a row emit onRejoin once,
        // because the first sets rejoinRequested and only onSocketConnected clears it.
        val shouldRequest = initialized && hasSession() && !rejoinRequested
        if (shouldRequest) {
            rejoinRequested = true
            emit {
                onRejoin()
            }
        }
    }

    /**
     * Must run before any socket event arrives, since every handler reads the lateinit socket
     * fields; resetting initialized makes the next connect report as a first connect.
     */
    fun init(usingNewSocket: Boolean) {
        oldSocket = controllerContainer.chatConnection
        newSocket = controllerContainer.socketApi
        internalEmitter = controllerContainer.lifecycleEmitter
        this.usingNewSocket = usingNewSocket
        initialized = false

        if (usingNewSocket) {
            Logger.instance.debug("SocketController::init::new_socket_events")
            newSocket.addStateListener(object : StateListener {
                override fun onConnectionStateChanged(newState: ConnectionState) {
                    scope.launch {
                        onNewSocketState(newState)
                    }
                }
            })
        } else {
            Logger.instance.debug("SocketController::init::old_socket_events")
            oldSocket.setListener(object : ChatEventListener {
                override fun onConnectionEvent(event: ChatEvent) {
                    scope.launch {
                        onOldSocketEvent(event)
                    }
                }
            })
        }

        newSocket.addStateListener(
            object : StateListener {
                override fun onConnectionStateChanged(newState: ConnectionState) {
                    scope.launch {
                        handleNewSocketState(newState)
                    }
                }
            }
        )
        oldSocket.setListener(object : ChatEventListener {
            override fun onConnectionEvent(event: ChatEvent) {
                scope.launch {
                    handleOldSocketEvent(event)
                }
            }
        })
        // The scheduler's callback runs the same reconnect on the serial scope, so it shares the
        // reconnecting guard with the close handlers.
        refreshScheduler = DefaultTransitionWrapper(controllerContainer.transitionConfig) {
            scope.launch {
                reconnectSocketsWithNewPeerId()
            }
        }
    }

    /**
     * Encodes a JoinRoomMessage with its ADAPTER and sends it on the socket service under the
     * JOIN_ROOM event id.
     */
    suspend fun joinRoomIxtarixSocketService() {
        // Read before updatePeerId below, so the payload name carries the peer id from before that
        // update.
        val peerId = controllerContainer.peerInfo.peerId
        val roomName = controllerContainer.meetingInfo.authInfo.roomName
        val roomId = controllerContainer.meetingInfo.authInfo.roomId
        try {
            // In socket-service mode no peer id is fetched, and an empty string is passed on
            // instead.
            val sessionPeerId = if (usingNewSocket) "" else controllerContainer.fetchPeerId()
            controllerContainer.peerInfo.updatePeerId(sessionPeerId)

            val roomMessage = JoinRoomMessage(
                JoinRoomPayload(name = peerId, room = roomId, roomName = roomName),
                controllerContainer.peerInfo.sessionRoomId
            )
            val msg = JoinRoomMessage.ADAPTER.encode(roomMessage)
            newSocket.send(
                SocketEvents.Event.JOIN_ROOM.id,
                msg
            )
        } catch (e: Exception) {
            // Failures in fetching, encoding or sending are logged and swallowed, so callers are
            // not told that the join failed.
            Logger.instance.logException(
                "Controller::sendJoinRoomSocketService::failed",
                e
            )
        }
    }

    /**
     * Every handler launched from the socket listeners and the refresh scheduler runs one at a
     * time, so the state flags are not touched from two threads at once by those handlers.
     */
    private val scope =
        CoroutineScope(Dispatchers.IO.limitedParallelism(1))
}
