/*
 * Drives the room-node side of joining a meeting. It fetches the room state and the router RTP
 * capabilities over the chat socket, sends the join request, then asks the room node for WebRTC
 * receive and send transports and hands them to the media backend. init must run before anything
 * else: it sets the JSON parser, registers socket and internal listeners, and starts the ICE
 * server fetch that every transport step waits on. onStart connects the socket and runs joinRoom,
 * which reports its outcome through emitted RoomJoinEvents and one-shot callbacks posted to the
 * main scope. The request methods at the end wrap producer and transport-connect calls for the
 * media backend and track the camera producer id.
 */
package controllers

import io.evbenor.core.network.models.IceServerData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import zaltevio.JoinRoomModel
import zaltevio.RoomStateModel
import zaltevio.RouterCapabilitiesModel
import zaltevio.WebRtcCreateTransportModel
import app.meeting.Result
import app.network.NetworkModule
import events.ControllerLifecycle
import json.JsonParser
import logging.SdkLogger as log
import participants.MeetingType
import controllers.ParticipantType
import app.chat.network.ChannelHandler
import events.InboundSocketEvent
import events.OutboundSocketEvent
import zaltevio.CreateTransportRequest
import zaltevio.JoinRoomPayload
import payloadmodel.ParticipantInfoModel
import envelope.SocketEnvelope

/***
 * Essential as Controller for Room Node Initializer
 */
class RoomNodeController(controllerContainer: ControllerContainer) :
    BaseController(controllerContainer), RoomJoiner, ControllerLifecycle {
    /**
     * Set only by joinRoomInternal. connectToMediaConsumption reads it, so a join must succeed
     * before consumption starts.
     */
    private lateinit var routerCapabilities: RouterCapabilitiesModel
    /**
     * Assigned only when GET_ROOM_STATE succeeds; a failed request leaves it unset without
     * raising.
     */
    private lateinit var roomState: RoomStateModel


    /**
     * The parsed JOIN_ROOM reply, later handed to participantController.onSelfJoined in the
     * non-waitlisted branch of joinRoom.
     */
    private lateinit var joinRoom: JoinRoomModel


    /**
     * One-shot callbacks, cleared after they fire once, so a retried join does not report twice.
     */
    private var joinSuccessCallback: (() -> Unit)? = null
    private var joinFailureCallback: (() -> Unit)? = null


    /**
     * Runs on the controller's own coroutine context. Both branches run the same core sequence of
     * room state, then router capabilities plus JOIN_ROOM. Any exception is logged, emitted as
     * RoomJoinEvent.Failed and routed to the failure callback instead of being thrown.
     */
    override suspend fun joinRoom(onSuccess: (() -> Unit)?, onFailure: (() -> Unit)?) {
        withContext(coroutineScope.coroutineContext) {

            log.info("SelfController.joinRoom")

            // The first caller's callbacks are kept until they fire. A later call, for example the
            // rejoin from onMeetingLeft, cannot replace a callback that is still pending.
            if (joinSuccessCallback == null) {
                joinSuccessCallback = onSuccess
            }
            if (joinFailureCallback == null) {
                joinFailureCallback = onFailure
            }

            // This branch also opens the send transport and may start producing media. The other
            // branch only opens the receive transport.
            if (controllerContainer.selfController.selfParticipant.isWaitlisted) {
                try {
                    getRoomState()
                    joinRoomInternal()
                    // joinRoomInternal marks the participant WAITING when the reply says it is
                    // waitlisted. The method then returns quietly, with no events and no
                    // callbacks.
                    if (controllerContainer.selfController.selfParticipant.participantType == ParticipantType.WAITING) {
                        return@withContext
                    }
                    connectToMediaConsumption()
                    connectToMediaProduction()
                    log.info("room state processed")
                    log.info("can produce audio ? ${controllerContainer.selfController.canEnableAudio} } video ? ${controllerContainer.selfController.canEnableVideo}")

                    // If there is no media backend, the pair falls back to (null, null), so the
                    // media state is set from a null producer.
                    val mediaState = controllerContainer.mediaBackend?.getCamProducerTrackPair() ?: Pair(null, null)
                    controllerContainer.selfController.selfParticipant.setMediaState(mediaState.second)
                    controllerContainer.selfController.setRoomJoined(true)

                    // The unmute request is sent even for a fake meeting; only produceMedia is
                    // skipped in that case.
                    if (controllerContainer.selfController.selfParticipant.canSendAudio) {
                        if (!controllerContainer.meetingInfo.isFake) {
                            controllerContainer.mediaBackend?.produceMedia()
                        }
                        controllerContainer.chatConnection.sendRequest(
                            OutboundSocketEvent.UN_MUTE_SELF_AUDIO,
                            null
                        )
                    }
                    if (controllerContainer.meetingInfo.meetingType == MeetingType.LIVESTREAM) {
                        controllerContainer.stageController?.onJoined()
                    }
                    controllerContainer.eventsEmitter.emit(RoomJoinEvent.Joined(controllerContainer.selfController.selfParticipant))
                    controllerContainer.eventsEmitter.emit(RoomJoinEvent.Done)
                    log.info("joined!")
                    if (controllerContainer.meetingInfo.meetingType == MeetingType.WEBINAR) {
                        controllerContainer.webinarController?.join()
                    }
                    controllerContainer.roomSyncController?.sendGetParticipants()
                    controllerContainer.chatController?.onJoined()
                    controllerContainer.mediaController?.mediaHandler?.reset()
                    controllerContainer.participantController.setPage(0)
                    // The callback is posted to MainScope rather than called inline, so it runs on
                    // the main dispatcher after this coroutine moves on. It is then cleared so it
                    // fires once.
                    joinSuccessCallback?.let {
                        MainScope().launch {
                            it()
                        }
                        joinSuccessCallback = null
                    }
                } catch (e: Exception) {
                    // Exceptions thrown by joinRoomInternal and connectToMediaProduction when a
                    // request fails end up here.
                    log.logException("RoomNodeController::join_room_error", e)
                    controllerContainer.eventsEmitter.emit(RoomJoinEvent.Failed(e))
                    joinFailureCallback?.let {
                        MainScope().launch {
                            it()
                        }
                        joinFailureCallback = null
                    }
                }
            } else {
                try {
                    // The media handler is reset before the join starts, unlike the other branch,
                    // which resets it after joining.
                    controllerContainer.mediaController?.mediaHandler?.reset()
                    // Livestream meetings skip the room node join here
                    if (controllerContainer.meetingInfo.meetingType != MeetingType.LIVESTREAM) {
                        // For livestream meetings this block is skipped, so routerCapabilities and
                        // joinRoom stay unset by this path and no receive transport is made.
                        getRoomState()
                        joinRoomInternal()
                        if (controllerContainer.selfController.selfParticipant.participantType == ParticipantType.WAITING) {
                            return@withContext
                        }
                        controllerContainer.selfController.setRoomJoined(true)
                        connectToMediaConsumption()
                        controllerContainer.participantController.onSelfJoined(joinRoom)
                        controllerContainer.participantController.setPage(0)
                    }
                    // Checked again for the livestream path, where the block above did not run.
                    if (controllerContainer.selfController.selfParticipant.participantType == ParticipantType.WAITING) {
                        return@withContext
                    }
                    controllerContainer.roomSyncController?.sendGetParticipants()
                    controllerContainer.chatController?.onJoined()
                    controllerContainer.eventsEmitter.emit(RoomJoinEvent.Joined(controllerContainer.selfController.selfParticipant))
                    controllerContainer.eventsEmitter.emit(RoomJoinEvent.Done)
                    joinSuccessCallback?.let {
                        MainScope().launch {
                            it()
                        }
                        joinSuccessCallback = null
                    }
                } catch (e: Exception) {
                    log.logException("RoomNodeController::join_room_error", e)
                    controllerContainer.eventsEmitter.emit(RoomJoinEvent.Failed(e))
                    joinFailureCallback?.let {
                        MainScope().launch {
                            it()
                        }
                        joinFailureCallback = null
                    }
                }
            }
        }
    }

    /**
     * Set in init. Every encode below calls prepare() on it first.
     */
    private lateinit var jsonParser: JsonParser
    /**
     * Assigned by the fetch job launched in init. The transport methods join that job before they
     * read this field.
     */
    private lateinit var iceServers: List<IceServerData>
    private var iceServersJob: Job? = null


    /**
     * Must run before onStart. The join path uses jsonParser, and the transport steps join
     * iceServersJob.
     */
    override fun init() {
        jsonParser = NetworkModule.jsonParser
        setupMediaListeners()

        /**
         * Attach Listeners to Chat Connection
         */

        controllerContainer.chatConnection.subscribe(
            InboundSocketEvent.WEB_SOCKET_STARTED_PRESENTING,
            object : ChannelHandler {
                // Promotion to the stage opens a send transport through connectToMediaProduction.
                // A failure there throws out of this handler.
                override suspend fun handle(envelope: SocketEnvelope) {
                    // On the stage, the preset's media rights follow the participant type.
                    controllerContainer.selfController.selfParticipant.setParticipantType(ParticipantType.ON_STAGE)
                    connectToMediaProduction()
                    // Unlike the waitlisted join path, a fake meeting skips the unmute request
                    // here too.
                    if (!controllerContainer.selfController.selfParticipant.canSendAudio || controllerContainer.meetingInfo.isFake) {
                        return
                    }
                    controllerContainer.chatConnection.sendRequest(
                        OutboundSocketEvent.UN_MUTE_SELF_AUDIO,
                        null
                    )
                }
            })
        // Stopping presenting only refreshes the self state; the send transport opened on
        // promotion is not closed here.
        controllerContainer.chatConnection.subscribe(
            InboundSocketEvent.WEB_SOCKET_STOPPED_PRESENTING,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    controllerContainer.selfController.onStoppedPresenting()
                    controllerContainer.selfController.refreshMediaState()
                }
            })
        // Being kicked only clears the room-joined flag, through the shared onKicked.
        controllerContainer.chatConnection.subscribe(
            InboundSocketEvent.WEB_SOCKET_KICKED,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    onKicked()
                }
            })

        /**
         * Gets ICE Servers for WebRTC Connection (Media Server)
         */
        iceServersJob = coroutineScope.launch {

            // getICEServers already turns failures into an empty list, so this catch only logs
            // what escapes it.
            try {
                iceServers = getICEServers()
            } catch (e: Exception) {
                log.logException("RoomNodeController::init::ice_server_fetch_failed", e)
            }
        }
    }

    /**
     * Connects the chat socket first, since every join request goes over it. joinRoom is then
     * called without arguments.
     */
    override fun onStart() {
        super.onStart()
        coroutineScope.launch {
            controllerContainer.chatConnection.connect()
            joinRoom()
        }
    }

    override fun onDisposed() {
        super.onDisposed()
        // Blocks the disposing thread until the call is left and the socket is disconnected, so
        // teardown is done before this returns.
        runBlocking(coroutineScope.coroutineContext) {
            controllerContainer.mediaBackend?.leaveCall()
            controllerContainer.chatConnection.disconnect()
            onKicked()
        }
    }

    /**
     * Also called from onDisposed and the kick handler. It only flips the joined flag and leaves
     * the media transports as they are.
     */
    override fun onKicked() {
        controllerContainer.selfController.setRoomJoined(false)
    }

    /**
     * A close that happens before the join finishes fires the pending failure callback once. A
     * success callback that is still pending is left alone.
     */
    override fun onClosed() {
        super.onClosed()
        joinFailureCallback?.let {
            MainScope().launch {
                it()
            }
            joinFailureCallback = null
        }
    }

    /**
     * Only a Success result is acted on; a Failure leaves roomState unset and joinRoom continues.
     * A blank room-state string is not passed to the chat controller.
     */
    private suspend fun getRoomState() {
        val result = controllerContainer.chatConnection.sendForResult(
            OutboundSocketEvent.GET_ROOM_STATE,
            null
        )
        if (result is Result.Success) {
            roomState = this.controllerContainer.socketEvents.parse(result.value).payload() as RoomStateModel
            log.info("room state received")
            if (!roomState.roomState.state().isBlank()) {
                controllerContainer.chatController?.setRoomState(roomState.roomState.state())
            }
            controllerContainer.participantController.onRoomState(roomState)
        }
    }


    /**
     * The two requests must go in this order: router capabilities first, then JOIN_ROOM, since the
     * join payload carries the capabilities. A Failure at either step throws, which joinRoom turns
     * into RoomJoinEvent.Failed.
     */
    private suspend fun joinRoomInternal() {
        val result = controllerContainer.chatConnection.sendForResult(
            OutboundSocketEvent.GET_ROUTER_RTP_CAPABILITIES,
            null
        )
        if (result is Result.Success) {

            val message =
                controllerContainer.socketEvents.parse(result.value)
            routerCapabilities = message
                .payload() as RouterCapabilitiesModel
            log.info("received and processed router capabilities")

            // The audio and video flags default to false when no media controller or settings
            // exist. A participant who cannot send audio joins with isHidden true.
            val joinRoomPayload =
                JoinRoomPayload().apply {
                    participant =
                        ParticipantInfoModel(
                            videoEnabled = controllerContainer.mediaController?.mediaSettings?.videoEnabled ?: false,
                            audioEnabled = controllerContainer.mediaController?.mediaSettings?.audioEnabled ?: false
                        )
                    peerId = controllerContainer.selfController.selfParticipant.id
                    isHidden =
                        !controllerContainer.selfController.selfParticipant
                            .canSendAudio
                    routerCapabilities =
                        this@RoomNodeController.routerCapabilities
                }

            jsonParser.prepare()
            val body =
                jsonParser.encode(
                    JoinRoomPayload.serializer(),
                    joinRoomPayload
                )

            // The reply decides between the waiting room and a full join.
            val result2 = controllerContainer.chatConnection.sendForResult(
                OutboundSocketEvent.JOIN_ROOM,
                body
            )
            if (result2 is Result.Success) {

                joinRoom =
                    (controllerContainer.socketEvents.parse(
                        result2.value
                    )
                        .payload() as JoinRoomModel)

                log.info("join room done! -> $joinRoom")
                // A waitlisted peer gets the WAITING type here. joinRoom checks for that type
                // right after this call to stop its sequence.
                if (joinRoom.waitlisted) {
                    log.info("aww snap, I'm in waiting room!")
                    controllerContainer.selfController.selfParticipant.setParticipantType(
                        ParticipantType.WAITING
                    )

                    controllerContainer.selfController.dispatch { it.setWaitlisted(ParticipantType.WAITING) }

                } else {

                    controllerContainer.selfController.setRoomJoined(
                        true
                    )

                    // The stage status from the reply is mapped into a participant type, which
                    // replaces any earlier type.
                    controllerContainer.selfController.selfParticipant.setParticipantType(
                        ParticipantType.fromValue(joinRoom.stageStatus)
                    )


                    controllerContainer.participantController
                        .onSelfJoined(joinRoom)



                    controllerContainer.internalEventsEmitter.dispatch { it.onJoinRoom(joinRoom) }



                    // A missing start time is only logged; the meeting's start time stays as it
                    // was.
                    joinRoom.startedAt?.let {
                        controllerContainer.meetingInfo.setStartedAt(
                            it
                        )
                    } ?: run {
                        log.warn("RoomNode::joinRoom::started at time is null")
                    }

                }

            } else if (result2 is Result.Failure) {
                // Throws so the caller's catch block reports the failed join.
                log.info("Not able to fetch Join room response.")
                throw Exception("Failed to send JOIN_ROOM to Room node")
            }
        } else if (result is Result.Failure) {
            // Throws before JOIN_ROOM is ever sent.
            log.info("Not able to fetch Router Capabilities")
            throw Exception("Failed to fetch router capabilities")
        }
    }


    /**
     * Requires routerCapabilities from a successful joinRoomInternal. Otherwise the lateinit read
     * throws. A Failure reply is only logged, so the join goes on without a receive transport.
     */
    private suspend fun connectToMediaConsumption() {
        controllerContainer.mediaBackend?.loadRouterRtpCapabilities(
            routerCapabilities
        )

        jsonParser.prepare()
        val body =
            jsonParser.encode(
                CreateTransportRequest.serializer(),
                CreateTransportRequest(false, false, true)
            )

        val result =
            controllerContainer.chatConnection.sendForResult(
                OutboundSocketEvent.CREATE_WEB_RTC_TRANSPORT,
                body
            )

        // Parsed into the consumer model, which is kept in a field.
        if (result is Result.Success) {

            webRtcCreateTransportModelConsumer =
                controllerContainer.socketEvents.parse(
                    result.value
                )
                    .payload() as WebRtcCreateTransportModel

            // Waits for the ICE fetch started in init so the transport is built with the fetched
            // servers. If that fetch failed, the list is empty.
            iceServersJob?.join()
            controllerContainer.mediaBackend?.createRecvTransport(
                webRtcCreateTransportModelConsumer,
                iceServers
            )

            log.info("created receive transport")
        } else if (result is Result.Failure) {
            log.info("receive transport creation got failed")
        }
    }

    /**
     * Public so it can run both from joinRoom and from the stage-promotion handler. Unlike the
     * consumer path, it does not load router capabilities first.
     */
    suspend fun connectToMediaProduction() {
        jsonParser.prepare()
        val body =
            jsonParser.encode(
                CreateTransportRequest.serializer(),
                CreateTransportRequest(false, true, false)
            )

        val result =
            controllerContainer.chatConnection.sendForResult(
                OutboundSocketEvent.CREATE_WEB_RTC_TRANSPORT,
                body
            )

        // Unlike the consumer path, a failure here is raised as an exception.
        if (result is Result.Success) {
            // The producer transport model is held in its own field, separate from the consumer
            // one, so both transports can exist together.
            webRtcCreateTransportModelProducer =
                controllerContainer.socketEvents.parse(
                    result.value
                )
                    .payload() as WebRtcCreateTransportModel


            // The same wait as on the consumer side. Once the job has finished, this returns at
            // once.
            iceServersJob?.join()
            controllerContainer.mediaBackend?.createSendTransport(
                webRtcCreateTransportModelProducer,
                iceServers
            )

            log.info("created produce transport")
        } else if (result is Result.Failure) {
            log.info("produce transport creation got failed")
            // This exception reaches joinRoom's catch or the presenting handler's caller.
            throw Exception("Failed to create produce transport")
        }
    }

    /**
     * Filled from the CREATE_WEB_RTC_TRANSPORT replies. Each holds the last transport made for its
     * direction.
     */
    private lateinit var webRtcCreateTransportModelConsumer: WebRtcCreateTransportModel
    private lateinit var webRtcCreateTransportModelProducer: WebRtcCreateTransportModel

    /**
     * Listeners
     */

    private fun setupMediaListeners()
    {
        // Registers for internal lifecycle events. Both handlers act only for guests.
        controllerContainer.internalEventsEmitter.subscribe(
            object : ControllerLifecycle{
                // Transports, producers and consumers are cleaned up in a background coroutine,
                // while the video check runs at once, before that cleanup finishes.
                override fun disconnectMedia() {
                    if(controllerContainer.selfController.isGuest)
                    {
                        coroutineScope.launch {
                            controllerContainer.mediaBackend?.cleanupTransports()
                            controllerContainer.mediaBackend?.cleanupProducers(controllerContainer.meetingInfo.meetingId)
                            controllerContainer.mediaBackend?.cleanupConsumers()
                        }
                        controllerContainer.mediaController?.videoController?.canEnableVideo()
                    }
                }

                // A guest who leaves is rejoined through joinRoom without arguments. Any callbacks
                // still stored from the first join would fire then.
                override fun onMeetingLeft() {
                    if(controllerContainer.selfController.isGuest)
                    {
                        controllerContainer.mediaController?.videoController?.canEnableVideo()
                        coroutineScope.launch {
                            joinRoom()
                        }
                    }
                }

            }
        )

    }

    /***
     * Network Requests
     */

    /** The id of the camera producer the room node made for this peer, if any. */
    private var cameraProducerId: String? = null

    /** Asks the room node for a producer on a send transport; its id comes back. */
    suspend fun produce(transportId: String, kind: String, rtpParameters: String, appData: String, screenShare: Boolean): String {
        // rtpParameters and appData must be valid JSON text; they are embedded as JSON elements,
        // and parseToJsonElement throws on malformed input.
        val body = buildJsonObject {
            put("transportId", transportId)
            put("kind", kind)
            put("rtpParameters", Json.parseToJsonElement(rtpParameters))
            put("appData", Json.parseToJsonElement(appData))
            put("screenShare", screenShare)
        }
        val reply = controllerContainer.chatConnection.sendRequest(OutboundSocketEvent.PRODUCE, body)
        // Reads payload.id from the reply. A missing payload or id throws instead of returning an
        // empty id.
        val producerId = Json.parseToJsonElement(reply).jsonObject["payload"]?.jsonObject?.get("id")?.jsonPrimitive?.content
            ?: throw Exception("Room node made no producer")
        // Only a video producer that is not a screen share is recorded. For example, kind "video"
        // with screenShare false sets cameraProducerId, while kind "audio" or a screen share
        // leaves it unchanged.
        if (kind == "video" && !screenShare) cameraProducerId = producerId
        return producerId
    }

    /**
     * The producer and consumer variants send the same CONNECT_WEB_RTC_TRANSPORT request; only the
     * caller's intent differs.
     */
    suspend fun connectProducerTransport(transportId: String, dtlsParameters: String) = connectTransport(transportId, dtlsParameters)

    suspend fun connectConsumerTransport(transportId: String, dtlsParameters: String) = connectTransport(transportId, dtlsParameters)

    /**
     * dtlsParameters is parsed as JSON text before it is embedded, so malformed input throws
     * before anything is sent.
     */
    private suspend fun connectTransport(transportId: String, dtlsParameters: String) {
        val body = buildJsonObject {
            put("transportId", transportId)
            put("dtlsParameters", Json.parseToJsonElement(dtlsParameters))
        }
        controllerContainer.chatConnection.sendRequest(OutboundSocketEvent.CONNECT_WEB_RTC_TRANSPORT, body)
    }

    /**
     * Null until produce records a camera producer, and again after closeProducer closes that
     * producer.
     */
    fun videoProducerId() = cameraProducerId

    suspend fun closeProducer(producerId: String) {
        // The stored id is cleared before the close request is sent. For example, closing the id
        // recorded by produce for a camera leaves videoProducerId null, while closing any other id
        // keeps it.
        if (producerId == cameraProducerId) cameraProducerId = null
        controllerContainer.chatConnection.sendRequest(OutboundSocketEvent.CLOSE_PRODUCER, buildJsonObject { put("producerId", producerId) })
    }


    /**
     * Never throws on API failure. The error is logged and an empty list is returned, so
     * transports are then created with no ICE servers.
     */
    private suspend fun getICEServers(): List<IceServerData> {
        return try {
            val iceServer =
                controllerContainer.apiService.getICEServers()
            iceServer.iceServers
        } catch (e: Exception) {
            log.logException(
                "SdkLog: RoomNodeController::getICEServers::failed",
                e
            )
            emptyList()
        }
    }
}
