/*
 * Opens a socket to a room node, turns its connection callbacks into UI state emissions and chat
 * events, and passes inbound server messages through a parser to listeners and to consumer
 * handling. init builds the socket from meeting info and joinRoom rebuilds it for a given peer.
 * connect, the send methods and joinRoom all read the lateinit socket or roomNodeUrl, so calling
 * them before init throws. Outbound calls wrap an event type and payload into one JSON object and
 * emit it under the SEND_MESSAGE event name. The request variants wait for the acknowledgement
 * reply string. The kicked and reconnecting flags are shared between the callbacks and the inbound
 * handler.
 */
package app.chat.network

import app.meeting.BaseService
import app.meeting.Result
import app.meeting.SdkError
import app.meeting.VideoStreamStats as SdkErrorCode
import controllers.ControllerContainer
import controllers.UiState
import events.InboundSocketEvent
import events.OutboundSocketEvent
import inbound.WebSocketConsumerClosedModel
import inbound.WebSocketConsumerModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import logging.SdkLogger
import media.MediaBackend
import io.evbenor.core.socket.events.payloadmodel.InboundPayload
import messages.SocketEventType
import parsing.MessageTypes
import preset.SocketInitParams
import socketlog.LogListener
import socketlog.SocketLogger

class RoomNodeSocketService(val controllerContainer: ControllerContainer) : BaseService(),
    ChatConnection {

    /**
     * Inbound message handlers are launched here, one at a time, so two of them never
     * run at the same time and they start in arrival order.
     */
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    /**
     * Receives both lifecycle ChatEvents and every parsed inbound envelope; listeners reach it
     * through setListener and subscribe.
     */
    private val eventBus = CallStats()
    /**
     * Replaced each time init or joinRoom calls createSocket. As a lateinit property, only
     * disconnect checks whether it is set.
     */
    private lateinit var socket: Analytics2
    /**
     * Set by init and read by joinRoom, so joinRoom before init throws.
     */
    private lateinit var roomNodeUrl: String
    /**
     * Set when a WEB_SOCKET_KICKED event arrives; from then on the simple-message handler drops
     * every inbound message, and no code here clears it.
     */
    private var kicked: Boolean = false

    /**
     * Lets the connect callback tell a reconnection from a first connection; it is set by the
     * manager's reconnect callback and cleared on the next connect.
     */
    private var reconnecting: Boolean = false

    /**
     * Stores the new socket in this.socket and registers every handler on it before returning, so
     * events raised once connect() runs are all caught.
     */
    private fun createSocket(socketUrl: String, query: Map<String, String>): Analytics2 {
        this.socket = Analytics2(
            socketUrl,
            AudioStreamStats(query)
        )

        val socket = this.socket.socketManager()

        socket.on("connect") {
            // The flag is emitted before it is cleared, so a reconnection reaches the UI as true.
            controllerContainer.uiStates().emit(UiState.StateChanged("connect", reconnecting))

            if (reconnecting) {
                SdkLogger.debug("SocketController | Socket Reconnected")
                reconnecting = false
            } else {
                SdkLogger.debug("SocketController | Socket Connected")
            }

            eventBus.emit(ChatEvent.Connected)
        }

        socket.on("disconnect") {
            SdkLogger.debug("SocketController | Socket Disconnected");

            controllerContainer.uiStates().emit(UiState.StateChanged("disconnect"))

            // The close code is fixed at 1000, and the callback argument is cast to String to
            // serve as the reason.
            eventBus.emit(ChatEvent.Closed(code = 1000, message = it as String))
        }

        socket.on("error") {
            // Falls back to "Socket error" when the argument is not an Exception or carries no
            // message.
            val errorMessage = (it as? Exception)?.message ?: "Socket error"

            SdkLogger.debug("SocketController | Socket Connection error -> $errorMessage");

            controllerContainer.uiStates().emit(UiState.StateChanged("error"))
        }

        // The reconnect and reconnect_attempt handlers are registered on manager(), not on the
        // socket itself.
        socket.manager().on("reconnect") {
            SdkLogger.debug("SocketController | Socket Reconnecting")

            // set reconnecting flag to true
            reconnecting = true;

            controllerContainer.uiStates().emit(UiState.StateChanged("reconnect"))

            eventBus.emit(ChatEvent.Reconnecting)
        }

        socket.manager().on("reconnect_attempt") {
            SdkLogger.debug("SocketController | Socket Reconnection attempt -> $it")

            controllerContainer.uiStates()
                .emit(UiState.StateChanged("reconnect_attempt"))

            // The attempt number is the callback argument cast to Int.
            eventBus.emit(ChatEvent.ReconnectAttempt(
                attempt = it as Int
            ))
        }

        socket.on("ping") {
            controllerContainer.uiStates().emit(UiState.StateChanged("ping"))
        }

        socket.on("pong") {
            controllerContainer.uiStates().emit(UiState.StateChanged("pong"))
        }

        socket.on("message") {
            controllerContainer.uiStates().emit(UiState.StateChanged("message"))
        }

        // Only the first element of the response is read; the ack callback is passed on so a
        // handler can reply to the server.
        socket.onWithAck("event://server-simple-message") { response, ack ->
            if (kicked) return@onWithAck

            scope.launch {
                try {
                    // A message whose type typeOf cannot resolve is skipped without error.
                    val eventAndPayload =
                        MessageTypes.typeOf(response.first()) ?: return@launch

                    val socketEnvelope = controllerContainer.payloadParser()
                        .parse(eventAndPayload)

                    SdkLogger.debug(socketEnvelope.event().name)

                    // The envelope is published before handleServerEvent runs, so subscribers see
                    // consumer and kick events too.
                    eventBus.publish(
                        socketEnvelope
                    )

                    handleServerEvent(
                        socketEnvelope.event(),
                        socketEnvelope.payload(),
                        ack
                    )

                } catch (e: Exception) {
                    // messages that cannot be handled are ignored
                }
            }
        }

        return this.socket
    }

    /**
     * Four fixed parameters are joined onto baseUrl. Only meetingId passes through the URL codec;
     * the other values are appended as given, and version is always "0.5.0".
     */
    private fun buildUrlWithQuery(
        baseUrl: String,
        peerId: String,
        meetingId: String,
        authToken: String
    ): String {
        // Construct the parameters map
        val params = hashMapOf(
            "roomURL" to controllerContainer.utils().urlCodec().encode(meetingId),
            "peerId" to peerId,
            "authToken" to authToken,
            "version" to "0.5.0"
        )

        val queryParams = HashMap<String, String>()
        for ((key, value) in params) {
            queryParams[key] = value
        }

        // Append query parameters to the base URL
        val queryString = StringBuilder(baseUrl)
        // Always true here, since params always holds four entries.
        if (queryParams.isNotEmpty()) {
            queryString.append("?")
            val keys = queryParams.keys
            val iterator = keys.iterator()
            val total = keys.size
            var current = 0

            while (iterator.hasNext()) {
                val key = iterator.next()
                queryString.append("$key=${queryParams[key]}")
                // The separator is added after every key but the last: with four keys the result
                // is base?k1=v1&k2=v2&k3=v3&k4=v4. Key order follows HashMap iteration, not
                // insertion order.
                if (current < total - 1) {
                    queryString.append("&")
                }
                current++
            }
        }

        return queryString.toString()
    }

    /**
     * A null event or null type leaves out "type", and a null payload leaves out "payload"; if
     * both are null the result is {}. For example, type "x" with payload {"a":1} gives an object
     * holding both keys.
     */
    private fun createMessageObject(
        event: OutboundSocketEvent?, payload: JsonElement?
    ): JsonObject {
        val hashMap: HashMap<String, JsonElement> = hashMapOf()
        event?.type()?.let {
            hashMap["type"] = JsonPrimitive(it)
        }
        payload?.let {
            hashMap["payload"] = it
        }

        return JsonObject(hashMap)
    }

    /**
     * Does nothing unless the media controller is a MediaBackend.
     */
    private fun handleConsumerClosed(
        payload: WebSocketConsumerClosedModel
    ) {
        (controllerContainer.mediaController() as? MediaBackend)?.handleConsumerClosed(
            payload
        )
    }

    /**
     * If a payload is not of the expected model type, the cast throws. The inbound handler's catch
     * then swallows it. Other events get no handling beyond the earlier publish.
     */
    private suspend fun handleServerEvent(socketEvent: InboundSocketEvent, payload: InboundPayload?, ack: ((Any) -> Unit)?) {
        when (socketEvent) {
            InboundSocketEvent.WEB_SOCKET_NEW_CONSUMER -> registerConsumer(payload as WebSocketConsumerModel, ack)
            InboundSocketEvent.WEB_SOCKET_CLOSE_CONSUMER -> handleConsumerClosed(payload as WebSocketConsumerClosedModel)
            InboundSocketEvent.WEB_SOCKET_KICKED -> setKicked()
            else -> Unit
        }
    }

    /**
     * Registration is launched in serviceScope, so the listener may not be in place yet when this
     * returns.
     */
    override fun setListener(listener: ParticipantMetadata) {
        serviceScope.launch {
            eventBus.addListener(listener)
        }
    }

    /**
     * Runs in serviceScope's context and skips connecting when the socket already reports being
     * connected.
     */
    override suspend fun connect() {
        withContext(serviceScope.coroutineContext) {
            if (!socket.isConnected())
                socket.connect()
        }
    }

    private fun setKicked() {
        this.kicked = true
    }

    /**
     * The peer id is stored first because the URL is then built from meetingInfo. The URL carries
     * the encoded meetingId, while the query map gets the raw one. The socket is created but not
     * connected.
     */
    suspend fun init(params: SocketInitParams) {
        SdkLogger.debug("RoomNodeSocketService::init::")
        withContext(serviceScope.coroutineContext) {
            controllerContainer.meetingInfo().setPeerId(params.peerId())
            this@RoomNodeSocketService.roomNodeUrl = params.roomNodeUrl()

            val fullUrl = buildUrlWithQuery(
                roomNodeUrl,
                controllerContainer.meetingInfo().peerId(),
                controllerContainer.meetingInfo().meetingId,
                controllerContainer.meetingInfo().authToken
            )

            // createSocket has already assigned this.socket, so this stores the same object again.
            this@RoomNodeSocketService.socket = createSocket(
                socketUrl = fullUrl, query = hashMapOf(
                    "roomURL" to controllerContainer.meetingInfo().meetingId,
                    "peerId" to controllerContainer.meetingInfo().peerId(),
                    "authToken" to controllerContainer.meetingInfo().authToken,
                    "version" to "0.5.0"
                )
            )

            // Initialize logger
            SocketLogger.setListener(
                object : LogListener {
                    // The socket library's log output is forwarded to SdkLogger at the matching
                    // level.
                    override fun debug(message: String) {
                        SdkLogger.debug(message)
                    }

                    override fun info(message: String) {
                        SdkLogger.info(message)
                    }

                    override fun warn(message: String) {
                        SdkLogger.warn(message)
                    }

                    override fun error(message: String) {
                        SdkLogger.error(message)
                    }
                }
            )
        }
    }

    /**
     * Fire-and-forget: the emit is launched in serviceScope and this returns without waiting for
     * it or for any reply.
     */
    override suspend fun sendMessage(t: OutboundSocketEvent, u: JsonElement?) {
        serviceScope.launch {
            val message = createMessageObject(t, u)
            socket.emit(
                SocketEventType.SEND_MESSAGE.eventName(),
                message.toString()
            )
        }
    }

    override fun subscribe(event: InboundSocketEvent, listener: ChannelHandler) {
        serviceScope.launch {
            eventBus.addMessageListener(event, listener)
        }
    }

    /**
     * Suspends until the acknowledgement arrives and throws if the reply is null. The reply string
     * is returned unparsed; requestTyped parses it.
     */
    override suspend fun sendRequest(event: OutboundSocketEvent, payload: JsonElement?): String {
        SdkLogger.debug("RoomNodeSocketService::sendRequest::${event.type()}")

        val response = withContext(serviceScope.coroutineContext) {
            val outboundMessage = createMessageObject(
                event, payload
            )

            return@withContext socket.emitWithAck(
                SocketEventType.SEND_MESSAGE.eventName(),
                outboundMessage.toString()
            ) ?: throw Exception(
                "Room node response for ${event.type()} is null"
            )
        }

        SdkLogger.debug("RoomNodeSocketService::sendMessage::response_for_${event.type()}::$response")

        return response
    }

    /**
     * Does nothing if no socket was ever created.
     */
    override fun disconnect() {
        if (this::socket.isInitialized)
            socket.disconnect()
    }

    /**
     * Builds a fresh socket for the given peerId instead of the stored one and adds "EIO" to "4"
     * to the query. It does not connect; connect must be called afterwards.
     */
    override fun joinRoom(peerId: String) {
        val fullUrl = buildUrlWithQuery(
            roomNodeUrl,
            peerId,
            controllerContainer.meetingInfo().meetingId,
            controllerContainer.meetingInfo().authToken
        )

        this@RoomNodeSocketService.socket = createSocket(
            socketUrl = fullUrl, query = hashMapOf(
                "roomURL" to controllerContainer.meetingInfo().meetingId,
                "peerId" to peerId,
                "authToken" to controllerContainer.meetingInfo().authToken,
                "version" to "0.5.0",
                "EIO" to "4"
            )
        )
    }

    /**
     * The consumer is added to the container's list before media handling starts.
     */
    private fun registerConsumer(
        consumer: WebSocketConsumerModel,
        listener: ((Any) -> Unit)?
    ) {
        controllerContainer.consumers().add(
            consumer
        )

        (controllerContainer.mediaController() as? MediaBackend)
            ?.handleNewConsumer(
                consumer
            ) {
                // The server gets an empty-string acknowledgement only when handleNewConsumer
                // invokes this callback. If the media controller is not a MediaBackend, no ack is
                // sent.
                listener?.invoke(
                    "" // send an empty string
                )
            }
    }

    /**
     * Reports problems as values instead of throwing. A null reply becomes a Response_Is_Null
     * failure and the literal "NO ACK" becomes a timeout failure; any other reply is a success.
     */
    override suspend fun sendForResult(t: OutboundSocketEvent, u: JsonElement?): Result<String, SdkError> {
        SdkLogger.debug("RoomNodeSocketService::sendPacket::${t.type()}")
        return withContext(serviceScope.coroutineContext) {
            val outboundMessage = createMessageObject(
                t, u
            )

            val response = socket.emitWithAck(
                SocketEventType.SEND_MESSAGE.eventName(),
                outboundMessage.toString()
            )

            if (response == null) {
                return@withContext Result.Failure(SdkError(SdkErrorCode.Get_Socket_Response_Is_Null, "Expected response from server is Null"))
            }

            if (response == "NO ACK") {
                return@withContext Result.Failure(SdkError(SdkErrorCode.Get_Socket_Response_Timeout, "Server is not responding in within given time limit"))
            }

            return@withContext Result.Success(response)
        }
    }

    /**
     * The cast to T is unchecked because of type erasure, so a mismatch shows up only where the
     * caller uses the value. Errors from sendRequest and the parser propagate.
     */
    override suspend fun <T> requestTyped(
        t: OutboundSocketEvent,
        u: JsonElement?
    ): T {
        SdkLogger.debug("RoomNodeSocketService::sendMessageParsed::${t.type()}")
        val response = sendRequest(t, u)

        val socketEnvelope = controllerContainer.payloadParser()
            .parse(response)

        SdkLogger.debug("RoomNodeSocketService::sendMessageParsed::response_for_${t.type()}")

        return socketEnvelope.payload() as T
    }

    /**
     * Emits the caller's JSON object as given, without the type/payload wrapping of
     * createMessageObject, and throws on a null reply.
     */
    override suspend fun fetchValue(message: JsonObject): String {
        return withContext(serviceScope.coroutineContext) {
            socket.emitWithAck(
                SocketEventType.SEND_MESSAGE.eventName(),
                message.toString()
            ) ?: throw Exception(
                "Room node response is null"
            )
        }
    }
}
