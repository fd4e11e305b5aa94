/*
 * Runs the client side of an SFU media session. It loads the router's RTP capabilities into a
 * Device and builds send and receive transports from room-node transport models. It creates
 * microphone and camera producers on the send transport, and turns consumer offers from the room
 * node into consumers whose tracks are attached to participants. The expected order is init, then
 * loadRouterRtpCapabilities (which assigns the lateinit device), then the transport builders;
 * createSendTransport goes straight on to produceMedia. Transport events are collected on one
 * single-threaded scope and answered through the room-node joiner. handleNewConsumer and
 * resumeConsumer take the same mutex, so a resume cannot interleave with a consumer that is still
 * being created through that path.
 */
package media

import callstats.CallStatsClient
import controllers.ControllerContainer
import controllers.PermissionType
import events.EventEmitter
import events.InternalEvents
import io.evbenor.core.network.models.IceServerData
import java.util.ArrayList
import java.util.Locale
import jsonconfig.JsonProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import logging.SdkLogger as AppLogger
import payloadmodels.ProducerAppData
import payloadmodels.WebRtcEncoding
import payloadmodels.WebRtcRtcpParameters
import payloadmodels.WebRtcRtpParameters
import payloadmodels.WebSocketConsumerClosedModel
import payloadmodels.WebSocketConsumerModel
import payloadmodels.WebSocketConsumerResumedModel
import platformutils.PlatformMediaUtils
import participants.Participant
import room.RoomData
import rtc.Consumer
import rtc.Device
import transport.DtlsFingerprint
import transport.DtlsParameters
import transport.DtlsRole
import transport.IceCandidate
import rtc.IceCandidateType
import rtc.IceParameters
import rtc.Producer
import rtc.Protocol
import rtc.TcpType
import transport.Transport
import rtc.TransportEvent
import rtputils.LocalRtpParameters
import rtputils.MediaKind
import rtputils.RtcpFeedback
import rtputils.RtcpParameters
import rtputils.RtpCapabilities
import rtputils.RtpCodecParameters
import rtputils.RtpHeaderDirection
import rtputils.RtpHeaderExtension
import rtputils.RtpHeaderExtensionParameters
import socket.SocketMessageListener
import app.chat.network.RoomNodeSocketService as SocketService
import socketevents.InboundEventType
import socketevents.OutboundEventType
import socketmessages.SocketMessage
import statsevents.ConsumerStatsInfo
import statsevents.ProducerStatsInfo
import statsevents.TransportStatsInfo
import statsinit.PeerStatsInfo
import tracks.AudioStreamTrack
import tracks.IceServer
import tracks.MediaStreamTrackState
import tracks.RtpEncodingParameters
import tracks.VideoStreamTrack
import tracks.readyState
import webrtcmodels.RouterRtpCapabilitiesModel
import webrtcmodels.WebRtcCodec
import webrtcmodels.WebRtcCodecParameters
import webrtcmodels.WebRtcDtlsParameters
import webrtcmodels.WebRtcFingerprint
import webrtcmodels.WebRtcHeaderExtension
import webrtcmodels.WebRtcRtcpFeedback
import webrtcmodels.WebRtcTransportModel

/**
 * Implements MediaBackend. The room data is used to look up the participant for each incoming
 * consumer, and the socket service delivers consumer-resume notifications that are subscribed to
 * in init.
 */
internal class SfuMediaManager(
    private val callStatsClient: CallStatsClient,
    private val data: RoomData,
    private val socketService: SocketService,
    private val internalEventsEmitter: EventEmitter<InternalEvents>,
) : MediaBackend {

    /**
     * Null until createSendTransport runs and again after cleanupTransports; createMicProducer and
     * createCameraProducer log and return while it is null.
     */
    private var sendTransport: Transport? = null
    /**
     * Null until createRecvTransport runs; handleNewConsumerInternal dereferences it with !! after
     * waiting on recvTransportCreated.
     */
    private var recvTransport: Transport? = null
    /**
     * When true, unmuteSelfVideo builds a new video track even if the current one is still live.
     */
    private var trackReset: Boolean = false
    /**
     * Held until handleCloseProducer or cleanupProducers nulls it; enableMicImpl and
     * createMicProducer refuse to produce while it is non-null.
     */
    private var micProducer: Producer? = null
    /**
     * muteSelfVideo closes this producer but leaves the closed object here; createCameraProducer
     * treats a closed producer as absent, so a later unmute can produce again.
     */
    private var camProducer: Producer? = null
    private var screenProducer: Producer? = null
    /**
     * Assigned only in loadRouterRtpCapabilities; touching it earlier, for example by creating a
     * transport or producer, throws UninitializedPropertyAccessException.
     */
    private lateinit var mediaSoupDevice: Device
    private var localVideoTrack: VideoStreamTrack? = null
    private var screenShareTrack: VideoStreamTrack? = null
    private var localAudioTrack: AudioStreamTrack? = null

    /**
     * Set by init; every method that reads controllers or mediaUtils requires init to have run
     * first.
     */
    private lateinit var controllerContainer: ControllerContainer
    private lateinit var mediaUtils: PlatformMediaUtils

    /** Serializes consumer creation and consumer resumption. */
    private val mutex = Mutex()

    /** Completed once the receive transport exists: the room node may offer a consumer before its reply is handled. */
    private val recvTransportCreated = kotlinx.coroutines.CompletableDeferred<Unit>()

    /**
     * Transport event collectors, consumer creation and consumer resumption all run on this one
     * thread, so their bodies only interleave at suspension points.
     */
    private val scope = CoroutineScope(newSingleThreadContext("DyteMediaSoup"))

    /**
     * Consumers are added here and keyed into consumerParticipantPair together in
     * handleNewConsumerInternal, and removed from both together in handleConsumerClosed and
     * cleanupConsumers.
     */
    private val consumers = ArrayList<Consumer>()
    private val consumerParticipantPair = HashMap<String, Participant>()
    private val json: Json = JsonProvider.create()

    /**
     * Sets up platform media, starts call stats, creates local tracks the room allows, and
     * subscribes to consumer-resume messages; it must run before any other method here.
     */
    override fun init(controllerContainer: ControllerContainer) {
        mediaUtils = controllerContainer.platformUtilsProvider.mediaUtils
        mediaUtils.init()
        // Must be assigned before startCallStats, which reads metaController through this field.
        this.controllerContainer = controllerContainer
        startCallStats()

        // This collector runs on Dispatchers.Default, outside the single-threaded scope; every
        // screen-share event triggers stopShareScreen2.
        CoroutineScope(Dispatchers.Default).launch {
            ScreenShareEvents.events.collect { stopShareScreen2() }
        }
        // A video track is created only when the media config, the camera permission and the self
        // controller all allow it; if any check fails, localVideoTrack stays null until a later
        // unmute or enableCamImpl creates one.
        if (
            controllerContainer.metaController.mediaConfig.videoEnabled
            && controllerContainer.permissionController.hasPermission(PermissionType.CAMERA)
            && controllerContainer.selfController.canEnableVideo
        ) {
            localVideoTrack = mediaUtils.createVideoTrack()
            controllerContainer.selfController.selfParticipant.setVideoTrack(localVideoTrack)
            controllerContainer.selfController.selfParticipant.setVideoEnabled(true)
        }
        if (
            controllerContainer.metaController.mediaConfig.audioEnabled
            && controllerContainer.permissionController.hasPermission(PermissionType.MICROPHONE)
            && controllerContainer.selfController.canEnableAudio
        ) {
            // Unlike the video branch, the audio track is not handed to the participant; only the
            // participant's audio-enabled flag is set.
            localAudioTrack = mediaUtils.createAudioTrack()
            controllerContainer.selfController.selfParticipant.setAudioEnabled(true)
        }

        socketService.subscribe(
            InboundEventType.WEB_SOCKET_RESUME_CONSUMER,
            object : SocketMessageListener {
                override suspend fun onMessage(message: SocketMessage) {
                    // The payload is cast directly, so a message carrying any other payload type
                    // throws ClassCastException inside the listener.
                    val resumedModel = message.payload as WebSocketConsumerResumedModel
                    resumeConsumer(resumedModel.id)
                }
            },
        )
    }

    /**
     * Starts call statistics for this peer, identified by the peer id from metaController.
     */
    private fun startCallStats() {
        val callInitData = PeerStatsInfo(
            controllerContainer.metaController.peerId
        )
        callStatsClient.initialize(callInitData)
        // Starts periodic ping statistics with the interval value 7000L; leaveCall stops them.
        callStatsClient.startPingStats(7000L)
    }

    /**
     * Replaces both local tracks. Audio goes through createAudioTrack, while video goes through
     * getOrCreateVideoTrack, which by its name may hand back an existing platform track.
     */
    override suspend fun loadLocalTracks() {
        localAudioTrack = controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
        localVideoTrack = controllerContainer.platformUtilsProvider.mediaUtils.getOrCreateVideoTrack()
    }

    /**
     * Produces audio only when the self controller allows it and microphone permission is granted;
     * otherwise it logs an error. The id argument is not read.
     */
    suspend fun produceAudioIfPermitted(id: String) {
        if (controllerContainer.selfController.canEnableAudio) {
            if (controllerContainer.permissionController.hasPermission(PermissionType.MICROPHONE)) {
                enableMicImpl()
                return
            }
        }
        AppLogger.error("Mediasoup::producer::produce_not_permitted", mapOf("kind" to "audio"))
    }

    /**
     * Called at the end of createSendTransport. Because enableCamImpl and enableMicImpl return
     * early when a producer already exists, calling this again does not create duplicate
     * producers.
     */
    override suspend fun produceMedia() {
        AppLogger.debug("Mediasoup::produceMedia")
        if (controllerContainer.selfController.canEnableVideo) {
            produceVideoIfPermitted()
        }
        if (controllerContainer.selfController.canEnableAudio) {
            produceAudioIfPermitted("")
        }
    }

    suspend fun produceVideoIfPermitted() {
        if (controllerContainer.selfController.canEnableVideo) {
            if (controllerContainer.permissionController.hasPermission(PermissionType.CAMERA)) {
                enableCamImpl()
                return
            }
        }
        AppLogger.error("Mediasoup::producer::produce_not_permitted", mapOf("kind" to "video"))
    }

    /**
     * The receive transport is closed before the send transport. Afterwards, producer creation
     * logs and returns until a new send transport is built.
     */
    override suspend fun cleanupTransports() {
        recvTransport?.close()
        sendTransport?.close()

        recvTransport = null
        sendTransport = null
    }

    /**
     * Nulling the producers lets enableMicImpl and enableCamImpl create fresh ones on the next
     * produceMedia.
     */
    override suspend fun cleanupProducers(meetingId: String) {
        camProducer?.close("disconnection cleanup")
        micProducer?.close("disconnection cleanup")
        screenProducer?.close("disconnection cleanup")

        camProducer = null
        micProducer = null
        screenProducer = null
    }

    /**
     * Returns the camera producer, typed as Any?, together with the local video track; either
     * element may be null.
     */
    override fun getCamProducerTrackPair(): Pair<Any?, VideoStreamTrack?> =
        Pair(camProducer, localVideoTrack)

    /**
     * Stops platform video only when a local track exists and is enabled; a null track compares
     * unequal to true and is skipped.
     */
    override fun releaseLocalVideo() {
        if (localVideoTrack?.enabled == true) mediaUtils.stopVideo()
    }

    override suspend fun createSendTransport(transportModel: WebRtcTransportModel, list: List<IceServerData>) {
        // A transport model without an id fails here with IllegalArgumentException before anything
        // else is built.
        val id = transportModel.id ?: throw IllegalArgumentException("Cannot create prod transport because id is null")

        val turnServer = mutableListOf<IceServer>()
        // ICE servers with a null or blank username are dropped. For example, a username-less STUN
        // entry and a TURN entry with user "u" yield a single IceServer. An entry that has a
        // username but a null credential throws at credential!!.
        val filteredList = list.filter { !it.username.isNullOrBlank() }
        filteredList.forEach {
            turnServer.add(
                IceServer(
                    urls = listOf(it.url),
                    username = it.username!!,
                    credential = it.credential!!,
                ),
            )
        }

        // Every ICE parameter is required; a null iceParameters or a null field inside it throws
        // NullPointerException.
        val sendTransportOptions = IceParameters(
                usernameFragment = transportModel.iceParameters!!.usernameFragment!!,
                password =
                    transportModel.iceParameters!!.password!!,
                iceLite = transportModel.iceParameters!!.iceLite!!,
            )

        val iceCandidateList = mutableListOf<IceCandidate>()
        // A null candidate list produces an empty list. A candidate is marked "tcp" whenever
        // tcpType is present (for example "passive") and "udp" otherwise, and related address and
        // port are left null.
        transportModel.iceCandidates?.forEach {
            iceCandidateList.add(
                IceCandidate(
                    foundation = it.foundation,
                    ip = it.ip!!,
                    port = it.port!!,
                    priority = it.priority!!,
                    protocol = Protocol.fromString(it.protocol!!),
                    type = IceCandidateType.fromString(it.type!!),
                    tcpType = it.tcpType?.let { tcpType -> TcpType.fromString(tcpType) },
                    transport = if (it.tcpType != null) "tcp" else "udp",
                    relatedAddress = null,
                    relatedPort = null,
                ),
            )
        }

        val dtlsRole: DtlsRole
        val dtlsFinger = mutableListOf<DtlsFingerprint>()
        // A missing dtlsParameters is tolerated while fingerprints are collected, but the role
        // lookup below dereferences it with !!, so a model without DTLS parameters still throws.
        transportModel.dtlsParameters?.let {
            it.fingerprints?.forEach {
                dtlsFinger.add(DtlsFingerprint(it.algorithm!!, it.value!!))
            }
        }
        dtlsRole = DtlsRole.fromSerialName(transportModel.dtlsParameters!!.role!!)

        val dtls = DtlsParameters(
            role = dtlsRole,
            fingerprints = dtlsFinger,
        )

        AppLogger.debug("Mediasoup::sendTransport::initializing")

        // Requires loadRouterRtpCapabilities to have assigned and loaded the device.
        sendTransport = mediaSoupDevice.createSendTransport(
            id,
            sendTransportOptions,
            iceCandidateList,
            dtls,
            iceServers = turnServer,
        )

        AppLogger.debug("Mediasoup::sendTransport::initialized")
        sendTransport?.let {
            callStatsClient.registerProducingTransport(TransportStatsInfo(false, it))
        }
        // The event collector is set up before produceMedia, whose producer creation relies on the
        // "produce" and "connect" handlers answering the transport through the room node.
        handleProduceTransport()
        produceMedia()
    }

    /**
     * Mirrors createSendTransport step for step, but builds the receive transport, signals
     * recvTransportCreated and wires receive-side events. It produces no media.
     */
    override suspend fun createRecvTransport(transportModel: WebRtcTransportModel, list: List<IceServerData>) {
        val id = transportModel.id ?: throw IllegalArgumentException("Cannot create recv transport because id is null")
        // ICE Server
        val turnServer = mutableListOf<IceServer>()
        val filteredList = list.filter { !it.username.isNullOrBlank() }
        filteredList.forEach {
            turnServer.add(
                IceServer(
                    urls = listOf(it.url),
                    username = it.username!!,
                    credential = it.credential!!,
                ),
            )
        }

        val recvTransportOptions = IceParameters(
            usernameFragment = transportModel.iceParameters!!.usernameFragment!!,
            password = transportModel.iceParameters!!.password!!,
            iceLite = transportModel.iceParameters!!.iceLite!!,
        )

        val iceCandidateList = mutableListOf<IceCandidate>()
        transportModel.iceCandidates?.forEach {
            iceCandidateList.add(
                IceCandidate(
                    foundation = it.foundation,
                    ip = it.ip!!,
                    port = it.port!!,
                    priority = it.priority!!,
                    protocol = Protocol.fromString(it.protocol!!),
                    type = IceCandidateType.fromString(it.type!!),
                    tcpType = it.tcpType?.let { tcpType -> TcpType.fromString(tcpType) },
                    transport = if (it.tcpType != null) "tcp" else "udp",
                    relatedAddress = null,
                    relatedPort = null,
                ),
            )
        }

        val dtlsFinger = mutableListOf<DtlsFingerprint>()
        transportModel.dtlsParameters?.let {
            it.fingerprints?.forEach { dtlsFinger.add(DtlsFingerprint(it.algorithm!!, it.value!!)) }
        }
        val dtlsRole = DtlsRole.fromSerialName(transportModel.dtlsParameters!!.role!!)

        val dtls = DtlsParameters(role = dtlsRole, fingerprints = dtlsFinger)

        AppLogger.debug("Mediasoup::recvTransport::initializing")
        recvTransport = mediaSoupDevice.createRecvTransport(
                id,
                recvTransportOptions,
                iceCandidateList,
                dtls,
                iceServers = turnServer,
            )

        AppLogger.debug("Mediasoup::recvTransport::initialized")
        // Releases any handleNewConsumerInternal call suspended on await. The deferred stays
        // complete, and completing it again on a later call has no effect.
        recvTransportCreated.complete(Unit)

        recvTransport?.let { callStatsClient.registerConsumingTransport(TransportStatsInfo(false, it)) }

        handleReceiveTransport()
    }

   /**
    * A new Device is created on every call, replacing any previous one, and then loaded with
    * capabilities converted from the router model.
    */
   override suspend fun loadRouterRtpCapabilities(routerRtpCapabilities: RouterRtpCapabilitiesModel) {
        mediaSoupDevice = Device(SfuDeviceHandler())
        AppLogger.debug("Mediasoup::device_created")
        val codecs = ArrayList<RtpCodecParameters>()
        val headerExtensions = ArrayList<RtpHeaderExtension>()

        // The codec parameters map is left empty, so codec-specific parameters from the router
        // model are not carried over. Feedback type and parameter, kind and mimeType are all
        // required via !!.
        routerRtpCapabilities.codecs?.forEach {
            val param = ArrayList<RtcpFeedback>()
            it.rtcpFeedback?.forEach { feedback ->
                param.add(RtcpFeedback(type = feedback.type!!, parameter = feedback.parameter!!))
            }
            codecs.add(
                RtpCodecParameters(
                    kind = MediaKind.fromString(it.kind!!),
                    mimeType = it.mimeType!!,
                    preferredPayloadType = it.preferredPayloadType,
                    clockRate = it.clockRate!!,
                    channels = it.channels,
                    parameters = mutableMapOf(),
                    rtcpFeedback = param,
                ),
            )
        }

        routerRtpCapabilities.headerExtensions?.forEach {
            headerExtensions.add(
                RtpHeaderExtension(
                    kind = MediaKind.fromString(it.kind!!),
                    uri = it.uri,
                    preferredId = it.preferredId,
                    preferredEncrypt = it.preferredEncrypt,
                    direction = RtpHeaderDirection.fromString(it.direction!!),
                ),
            )
        }

        val routerRTPCapabilityBackend = RtpCapabilities(codecs, headerExtensions)
        // Rewrites the URI of the video-orientation header extension to a string that no longer
        // matches that extension. This edits the same extension objects already passed to
        // RtpCapabilities, and it runs before load.
        headerExtensions.forEachIndexed { index, extension ->
            if (extension.uri == "urn:3gpp:video-orientation") {
                headerExtensions[index].uri = "do not respect !urn:3gpp:video-orientation!"
            }
        }

        mediaSoupDevice.load(routerRTPCapabilityBackend)

        AppLogger.debug("Mediasoup::device_loaded")
    }

    /**
     * Builds a consumer for a room-node offer and records it. It throws if the peer is not in
     * data.participants or a required RTP field is null; handleNewConsumer catches and logs that,
     * and onDone is then not invoked.
     */
    @Throws(Exception::class)
    suspend fun handleNewConsumerInternal(consumerModel: WebSocketConsumerModel, onDone: () -> Unit) {
        val webSocketConsumer = consumerModel
        val participantId = webSocketConsumer.peerId
        val participant = data.participants.firstOrNull { it.id == participantId }
            ?: throw IllegalStateException("Cannot find participant with peerId $participantId")

        val consumerId = webSocketConsumer.id
        val producerId = webSocketConsumer.producerId
        val kind = webSocketConsumer.kind
        val rtpParameters = webSocketConsumer.rtpParameters

        // Only each encoding's ssrc is copied, widened from its model type with toLong; a null
        // ssrc throws.
        val _codecOptions = ArrayList<RtpEncodingParameters>()
        rtpParameters.encodings?.forEach {
            _codecOptions.add(
                RtpEncodingParameters().also { option ->
                    option.ssrc = it.ssrc!!.toLong()
                },
            )
        }

        AppLogger.debug("Mediasoup::consumer::initializing", mapOf("consumer.kind" to kind, "consumer.producerId" to producerId))

        val params = LocalRtpParameters(
            mid = rtpParameters.mid!!,
            codecs = rtpParameters.codecs!!.map {
                // Kind is derived from the mime type prefix: "video/VP8" gives video, and anything
                // not starting with "video", such as "audio/opus", gives audio. The parameter map
                // always holds the same five keys, wrapped as JsonPrimitive even when their values
                // are null.
                RtpCodecParameters(
                    kind = if (it.mimeType!!.startsWith("video")) MediaKind.RTCRtpMediaTypeVideo else MediaKind.RTCRtpMediaTypeAudio,
                    mimeType = it.mimeType!!,
                    preferredPayloadType = it.preferredPayloadType,
                    clockRate = it.clockRate,
                    channels = it.channels,
                    parameters = mutableMapOf(
                        "apt" to JsonPrimitive(it.parameters!!.apt),
                        "profileId" to JsonPrimitive(it.parameters!!.profileId),
                        "profileLevelId" to JsonPrimitive(it.parameters!!.profileLevelId),
                        "packetizationMode" to JsonPrimitive(it.parameters!!.packetizationMode),
                        "levelAsymmetryAllowed" to JsonPrimitive(it.parameters!!.levelAsymmetryAllowed),
                    ),
                    rtcpFeedback = it.rtcpFeedback!!.map { feed ->
                        RtcpFeedback(
                            type = feed.type,
                            parameter = feed.parameter,
                        )
                    }.toMutableList(),
                    payloadType = it.payloadType,
                )
            }.toMutableList(),
            headerExtensions = rtpParameters.headerExtensions!!.map {
                // Header extensions keep only uri, id and encrypt. The rtcp block below requires
                // cname and reducedSize to be present.
                RtpHeaderExtensionParameters(
                    uri = it.uri,
                    id = it.id,
                    encrypt = it.encrypt,
                )
            }.toMutableList(),
            encodings = _codecOptions,
            rtcp = RtcpParameters(
                mux = rtpParameters.rtcp!!.mux,
                cname = rtpParameters.rtcp!!.cname!!,
                reducedSize = rtpParameters.rtcp!!.reducedSize!!,
            ),
        )

        // A consumer offered before the receive transport is created waits for it.
        recvTransportCreated.await()
        // The peerId and screenShare values placed in appData are read back later by
        // resumeConsumerInternal and handleConsumerClosed.
        val consumer: Consumer = recvTransport!!.consume(
            id = consumerId,
            producerId = producerId,
            source = webSocketConsumer.peerId,
            kind = MediaKind.fromString(kind),
            params = params,
            appData = mapOf(
                "peerId" to webSocketConsumer.appData!!.peerId,
                "screenShare" to webSocketConsumer.appData!!.screenShare,
            ),
        )

        // Registering in both collections before onDone means a resume for this id that runs
        // afterwards under the same mutex finds both the consumer and its participant.
        consumers.add(consumer)
        consumerParticipantPair[consumerId] = participant
        AppLogger.debug(
            "Mediasoup::consumer::initialized",
            mapOf(
                "consumer.kind" to kind,
                "consumer.id" to consumer.id,
                "consumer.producerId" to producerId,
            ),
        )

        callStatsClient.registerConsumer(ConsumerStatsInfo(false, consumer))
        onDone()
    }

    /**
     * Runs creation on the single-threaded scope under the mutex. Any exception is logged rather
     * than rethrown, and onDone is skipped in that case.
     */
    override fun handleNewConsumer(webSocketConsumerModel: WebSocketConsumerModel, onDone: () -> Unit) {
        scope.launch {
            mutex.withLock {
                try {
                    handleNewConsumerInternal(webSocketConsumerModel, onDone)
                } catch (e: Exception) {
                    AppLogger.exception("DyteMediaSoup::handleNewConsumer", e)
                }
            }
        }
    }

    /**
     * Collects send-transport events on the scope. Each "produce" is translated into a room-node
     * produce call whose producer id is handed back to the transport, and each "connect" forwards
     * local DTLS parameters to the room node.
     */
    private fun handleProduceTransport() {
        sendTransport!!.events.onEach { event ->
            when (event.name) {
                "produce" -> {
                    AppLogger.debug("Mediasoup::sendTransport::onProduce")

                    // The event must carry LocalRtpParameters under "rtpParameters"; if it is
                    // missing or of another type, the cast throws and this event is not answered.
                    val rtpParameters = event.data?.get("rtpParameters") as LocalRtpParameters
                    val backendRtpParameters: WebRtcRtpParameters
                    val codecs = ArrayList<WebRtcCodec>()
                    val headerExtensions = ArrayList<WebRtcHeaderExtension>()
                    val encodings = ArrayList<WebRtcEncoding>()

                    val backendRTCP = WebRtcRtcpParameters(
                        cname = rtpParameters.rtcp?.cname,
                        reducedSize = rtpParameters.rtcp?.reducedSize,
                        mux = rtpParameters.rtcp?.mux,
                    )

                    rtpParameters.codecs.forEach {
                        val parameters = ArrayList<WebRtcRtcpFeedback>()
                        it.rtcpFeedback.forEach { feedback ->
                            parameters.add(
                                WebRtcRtcpFeedback(
                                    type = feedback.type,
                                    parameter = feedback.parameter,
                                ),
                            )
                        }

                        val kind = MediaKind.asString(it.kind)
                        codecs.add(
                            WebRtcCodec(
                                kind = MediaKind.asString(it.kind),
                                mimeType = it.mimeType,
                                preferredPayloadType = it.preferredPayloadType,
                                clockRate = it.clockRate,
                                channels = if (kind == "audio") {
                                    // Audio codecs are reported with 2 channels whatever
                                    // it.channels holds; video codecs keep their own value.
                                    2
                                } else {
                                    it.channels
                                },
                                rtcpFeedback = parameters,
                                parameters = WebRtcCodecParameters(
                                    xGoogleStartBitrate = it.parameters["x-google-start-bitrate"] as Int?,
                                    apt = it.parameters["apt"] as Int?,
                                    profileId = it.parameters["profileId"] as Int?,
                                    packetizationMode = it.parameters["packetization-mode"] as Int?,
                                    levelAsymmetryAllowed = it.parameters["level-asymmetry-allowed"] as Int?,
                                    profileLevelId = it.parameters["profile-level-id"] as String?,
                                ),
                                payloadType = it.payloadType,
                            ),
                        )
                    }

                    rtpParameters.headerExtensions.forEach {
                        headerExtensions.add(
                            WebRtcHeaderExtension(
                                uri = it.uri,
                                id = it.id,
                                encrypt = it.encrypt,
                            ),
                        )
                    }

                    rtpParameters.encodings?.forEach {
                        encodings.add(
                            WebRtcEncoding(
                                ssrc = it.ssrc,
                            ),
                        )
                    }

                    backendRtpParameters = WebRtcRtpParameters(
                        codecs = codecs,
                        headerExtensions = headerExtensions,
                        encodings = encodings,
                        rtcp = backendRTCP,
                        mid = rtpParameters.mid,
                    )

                    // Encodes with the default Json instance, not the json field.
                    val rtpParametersStr = Json.encodeToString(backendRtpParameters)
                    // Absent appData becomes an empty map. A missing peerId key then reaches
                    // ProducerAppData as the four-character string "null", since toString on a
                    // null value gives that.
                    val appDataRaw = event.data?.get("appData") ?: emptyMap<Any, Any>()
                    val appDataTemp = appDataRaw
                    val appData = appDataTemp as Map<*, *>

                    var screenShare = false

                    val appDataObj = ProducerAppData(peerId = appData["peerId"].toString())

                    // The presence of the key, not its value, sets the flag passed to produce; the
                    // value itself is stored in appDataObj.
                    if (appData.containsKey("screenShare")) {
                        screenShare = true
                        appDataObj.screenShare = appData["screenShare"] as Boolean
                    }

                    val appDataStr = Json.encodeToString(appDataObj)
                    AppLogger.debug("Mediasoup::produce $appData")

                    // Suspends until the room node returns the producer id. The kind is lowercased
                    // with Locale.ROOT, so "Video" becomes "video" regardless of device locale.
                    val producerId = controllerContainer.roomNodeJoiner.produce(
                        sendTransport!!.id,
                        event.data?.get("kind").toString().lowercase(Locale.ROOT),
                        rtpParametersStr,
                        appDataStr,
                        screenShare,
                    )
                    // Answers the transport's pending produce with the server-assigned producer
                    // id.
                    sendTransport!!.returnEvents.emit(TransportEvent("returnProduce", mapOf("producerId" to producerId)))
                }

                "connect" -> {
                    AppLogger.debug("Mediasoup::sendTransport::ice_state_connected")
                    // Local DTLS fingerprints and role are converted to the room-node model and
                    // sent so the server side can complete the handshake for this transport.
                    val dtls = event.data!!["dtlsParameters"] as DtlsParameters
                    val fingerprints = ArrayList<WebRtcFingerprint>()
                    dtls.fingerprints.forEach {
                        fingerprints.add(
                            WebRtcFingerprint(
                                algorithm = it.algorithm,
                                value = it.value,
                            ),
                        )
                    }
                    val role = DtlsRole.toSerialName(dtls.role)

                    val backendDTLS = WebRtcDtlsParameters(fingerprints = fingerprints, role = role)

                    controllerContainer.roomNodeJoiner.connectProducerTransport(
                        sendTransport!!.id,
                        Json.encodeToString(backendDTLS),
                    )
                }

                "connectionstatechange" -> {
                    // A missing state is forwarded as the string "null", because toString on a
                    // null value gives that.
                    AppLogger.debug("Mediasoup::sendTransport::status_changed", mapOf("status" to event.data?.get("state").toString()))
                    controllerContainer.connectionController.onSendTransportStateChanged(event.data?.get("state").toString())
                }

                "close" -> {
                    AppLogger.debug("Mediasoup::sendTransport::onClose")
                    // Only the microphone and camera producers are unregistered from stats when
                    // the send transport closes.
                    micProducer?.let {
                        callStatsClient.unregisterProducer(ProducerStatsInfo(false, it))
                    }

                    camProducer?.let {
                        callStatsClient.unregisterProducer(ProducerStatsInfo(false, it))
                    }
                }

                "newproducer" -> {}

                "producerClose" -> {}
            }
        }.launchIn(scope)
    }

    /**
     * Collects receive-transport events on the scope: "connect" forwards DTLS parameters, state
     * changes go to the connection controller, and "close" unregisters consumer stats.
     */
    private fun handleReceiveTransport() {
        recvTransport!!.events.onEach { event ->
            val eventData = event.data
            when (event.name) {
                "close" -> {
                    AppLogger.debug("Mediasoup::recvTransport::close")
                    // Unregisters stats for every consumer still listed; the list itself is left
                    // for handleConsumerClosed or cleanupConsumers to clear.
                    consumers.forEach {
                        callStatsClient.unregisterConsumer(ConsumerStatsInfo(false, it))
                    }
                }

                "connect" -> {
                    AppLogger.debug("Mediasoup::recvTransport::connect")
                    val dtls = eventData!!["dtlsParameters"] as DtlsParameters
                    val fingerprints = ArrayList<WebRtcFingerprint>()
                    dtls.fingerprints.forEach {
                        fingerprints.add(
                            WebRtcFingerprint(
                                algorithm = it.algorithm,
                                value = it.value,
                            ),
                        )
                    }
                    val role = DtlsRole.toSerialName(dtls.role)
                    val dtlsPara = WebRtcDtlsParameters(fingerprints = fingerprints, role = role)
                    // Sends the receive transport's id together with the encoded local DTLS
                    // parameters, mirroring the send-side connect handler.
                    controllerContainer.roomNodeJoiner.connectConsumerTransport(recvTransport!!.id, Json.encodeToString(dtlsPara))
                }

                "connectionstatechange" -> {
                    AppLogger.debug("Mediasoup::recvTransport::status_changed", mapOf("state" to eventData?.get("state").toString()))
                    controllerContainer.connectionController.onReceiveTransportStateChanged(eventData?.get("state").toString())
                }
            }
        }.launchIn(scope)
    }

    /**
     * Mutes first, so toggle events are sent and the camera producer is closed while transports
     * still exist, then closes transports and disposes platform media. The first exception stops
     * the remaining steps and is only logged.
     */
    override suspend fun leaveCall() {
        AppLogger.debug("Mediasoup::leaveCall")
        try {
            muteSelfAudio()
            muteSelfVideo()
            cleanupTransports()

            mediaUtils.dispose()

            localAudioTrack = null
            localVideoTrack = null
            callStatsClient.stopPingStats()
            callStatsClient.onCallLeft()
        } catch (ex: Exception) {
            AppLogger.exception("Mediasoup::leaveCall::error", ex)
        }
    }

    /**
     * Always returns true. Before the room is joined it only drops the local track, with no stats
     * event or server call.
     */
    override suspend fun muteSelfVideo(): Boolean {
        AppLogger.debug("Mediasoup::muteSelfVideo")

        if (!controllerContainer.selfController.isRoomJoined()) {
            AppLogger.debug("Mediasoup::muteSelfVideo::room_not_joined")
            localVideoTrack = null
            return true
        }

        callStatsClient.sendCameraToggleEvent(false)
        // When no camera producer exists, this clears the local track and returns early, skipping
        // the server-side close.
        camProducer = camProducer ?: run {
            localVideoTrack = null
            return true
        }

        // Closes the local producer and then asks the room node to close its producer by the id it
        // recorded. The closed producer object stays in camProducer.
        camProducer?.close()
        val producerId = controllerContainer.roomNodeJoiner.videoProducerId()
        producerId?.let {
            controllerContainer.roomNodeJoiner.closeProducer(
                producerId = it,
            )
        }

        localVideoTrack = null
        return true
    }

    /**
     * Ensures a usable track, then, once the room is joined, creates a camera producer and reports
     * the toggle. Before joining, it only enables and attaches the track locally.
     */
    override suspend fun unmuteSelfVideo(): Boolean {
        AppLogger.debug("Mediasoup::unmuteSelfVideo")

        // A new track is made when trackReset is set, when no track exists, or when the current
        // track has ended.
        if (trackReset || localVideoTrack == null || localVideoTrack?.readyState is MediaStreamTrackState.Ended) {
            localVideoTrack = mediaUtils.createVideoTrack()
        }

        if (!controllerContainer.selfController.isRoomJoined()) {
            AppLogger.debug("Mediasoup::unmuteSelfVideo::room_not_joined")
        } else {
            createCameraProducer()
            callStatsClient.sendCameraToggleEvent(true)
        }

        localVideoTrack?.enabled = true
        controllerContainer.selfController.selfParticipant.setVideoTrack(localVideoTrack)

        return true
    }

    /**
     * Only disables the local track. The microphone producer is kept, so a later unmute re-enables
     * the same track under the existing producer.
     */
    override suspend fun muteSelfAudio(): Boolean {
        AppLogger.debug("Mediasoup::muteSelf")

        if (controllerContainer.selfController.isRoomJoined()) {
            callStatsClient.sendMicToggleEvent(false)
        }
        localAudioTrack?.enabled = false
        return true
    }

    /**
     * Creates a track only if none exists. Once joined, createMicProducer returns early when a
     * producer already exists, so repeated unmutes only re-enable the track.
     */
    override suspend fun unmuteSelfAudio(): Boolean {
        AppLogger.debug("Mediasoup::unmuteSelf")

        if (localAudioTrack == null) {
            localAudioTrack = controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
        }

        if (!controllerContainer.selfController.isRoomJoined()) {
            AppLogger.debug("Mediasoup::unmuteSelf::room_not_joined")
        } else {
            createMicProducer()
            callStatsClient.sendMicToggleEvent(true)
        }

        localAudioTrack?.enabled = true

        return true
    }

    /**
     * The guards run in order: an existing producer, an unloaded device, and an inability to
     * produce audio each end the call with a log. Any exception is logged and the local track is
     * disabled.
     */
    private suspend fun enableMicImpl() {
        try {
            if (micProducer != null) {
                AppLogger.info("Mediasoup::producer::producer_exist", mapOf("kind" to "audio"))
                return
            }

            if (!mediaSoupDevice.isLoaded()) {
                AppLogger.error("Mediasoup::producer::device_not_loaded")
                return
            }

            if (!mediaSoupDevice.canProduce(MediaKind.RTCRtpMediaTypeAudio)) {
                AppLogger.error("Mediasoup::producer::cannot_produce", mapOf("kind" to "audio"))
                return
            }

            if (localAudioTrack == null) {
                localAudioTrack = mediaUtils.createAudioTrack()
                // A freshly created track starts enabled or disabled to match the participant's
                // current audio flag.
                localAudioTrack?.enabled = controllerContainer.selfController.selfParticipant.isAudioEnabled()
            }

            createMicProducer()
        } catch (error: Exception) {
            AppLogger.error(
                "Mediasoup::producer::error",
                mapOf("kind" to "audio", "stack" to error.stackTraceToString()),
            )
            localAudioTrack?.enabled = false
        }
    }

    /**
     * Same guard chain as enableMicImpl, plus a check that the participant's video is enabled.
     * Failures are only logged and leave the track as it was.
     */
    private suspend fun enableCamImpl() {
        try {
            if (camProducer != null) {
                AppLogger.info("Mediasoup::producer::producer_exist", mapOf("kind" to "video"))
                return
            }

            if (!mediaSoupDevice.isLoaded()) {
                AppLogger.error("Mediasoup::producer::device_not_loaded")
                return
            }

            if (!mediaSoupDevice.canProduce(MediaKind.RTCRtpMediaTypeVideo)) {
                AppLogger.error("Mediasoup::producer::cannot_produce", mapOf("kind" to "video"))
                return
            }

            if (!controllerContainer.selfController.selfParticipant.isVideoEnabled()) {
                AppLogger.info("Mediasoup::producer::video_disabled")
                return
            }

            if (localVideoTrack == null) {
                localVideoTrack = mediaUtils.createVideoTrack()
                localVideoTrack?.enabled = true
            }

            createCameraProducer()
        } catch (error: Exception) {
            AppLogger.error(
                "Mediasoup::producer::error",
                mapOf("kind" to "video", "stack" to error.stackTraceToString()),
            )
        }
    }

    /**
     * Requires a send transport and a local audio track, permission from the self controller and
     * no existing producer. getAudioStream()!! throws if the platform has no audio stream.
     */
    private suspend fun createMicProducer() {
        if (sendTransport == null || localAudioTrack == null) {
            AppLogger.error("Mediasoup::producer::Send transport or local audio track is null")
            return
        }

        if (!controllerContainer.selfController.canEnableAudio) {
            AppLogger.info("Mediasoup::producer::produce_not_permitted", mapOf("kind" to "audio"))
            return
        }

        if (micProducer != null) {
            AppLogger.info("Mediasoup::producer::already_exists")
            return
        }

        // The track is captured before produce suspends, so the producer is built on the track
        // present at this point.
        val track = localAudioTrack!!
        val appData = ProducerAppData(false, controllerContainer.metaController.peerId)

        AppLogger.info("Mediasoup::producer::initializing")

        micProducer = sendTransport!!.produce(
            track,
            mediaUtils.getAudioStream()!!,
            appData = mapOf("peerId" to appData.peerId),
            source = "",
        )

        micProducer?.let {
            AppLogger.info("Mediasoup::producer::initialized", mapOf("producer.kind" to "audio", "producer.id" to it.id))
            callStatsClient.registerProducer(ProducerStatsInfo(false, it))
        }
    }

    /**
     * An open camera producer blocks a new one, while a closed one left by muteSelfVideo does not.
     */
    private suspend fun createCameraProducer() {
        if (camProducer != null && !camProducer!!.closed) {
            AppLogger.error("MediasoupCamera producer already exists and is open")
            return
        }

        if (sendTransport == null || localVideoTrack == null) {
            AppLogger.error("Mediasoup::producer::Send transport or local video track is null")
            return
        }

        if (!controllerContainer.selfController.canEnableVideo) {
            AppLogger.info("Mediasoup::producer::produce_not_permitted", mapOf("kind" to "video"))
            return
        }

        val appData = ProducerAppData(false, controllerContainer.metaController.peerId)

        // An ended track is replaced before it is handed to the participant and the producer, so
        // neither receives a dead track.
        if (localVideoTrack != null) {
            when (localVideoTrack?.let { it.readyState }) {
                is MediaStreamTrackState.Ended -> {
                    localVideoTrack = mediaUtils.createVideoTrack()
                }
                else -> { /* no-op */ }
            }
        }

        controllerContainer.selfController.selfParticipant.setVideoTrack(localVideoTrack)

        AppLogger.info("Mediasoup::producer::initializing", mapOf("producer.kind" to "video"))

        // A single active encoding with scaleResolutionDownBy 1.0 sends at the track's full
        // resolution, with no downscaled layers.
        val videoConfig = RtpEncodingParameters()

        videoConfig.active = true
        videoConfig.scaleResolutionDownBy = 1.0

        // The codec is the first VP8 entry in the device's capabilities; first throws
        // NoSuchElementException if no VP8 codec is listed. If the capabilities or codec list are
        // null, codec is null.
        camProducer = sendTransport!!.produce(
            localVideoTrack!!,
            mediaUtils.getVideoStream()!!,
            listOf(videoConfig),
            codec = mediaSoupDevice.rtpCapabilities.invoke()?.codecs?.first {
                it.mimeType.lowercase(Locale.ROOT) == "video/vp8"
            },
            appData = mapOf("peerId" to appData.peerId),
            source = "",
        )

        camProducer?.let {
            AppLogger.info("Mediasoup::producer::initialized", mapOf("producer.kind" to "video", "producer.id" to it.id))
            callStatsClient.registerProducer(ProducerStatsInfo(false, it))
        }
    }

    /**
     * Queued on the same scope and mutex as handleNewConsumer, so a resume handled after an offer
     * waits until that offer's consumer has been recorded.
     */
    fun resumeConsumer(id: String) {
        scope.launch {
            mutex.withLock { resumeConsumerInternal(id) }
        }
    }

    /**
     * Attaches a resumed consumer's video track to its participant. An unknown consumer id or a
     * missing participant mapping is logged and ignored.
     */
    private fun resumeConsumerInternal(consumerId: String) {
        val consumer = consumers.find { it.id == consumerId }
        if (consumer == null) {
            AppLogger.error("Mediasoup::resumeConsumer::consumer not found", mapOf("consumer.id" to consumerId))
            return
        }

        val participant = consumerParticipantPair[consumerId]
        if (participant == null) {
            AppLogger.info(
                "Mediasoup::resumeConsumer::corresponding participant not found",
                mapOf("consumer.id" to consumerId),
            )
            return
        }

        // Only a Boolean true counts as screen share; a missing key or a non-Boolean value such as
        // the string "true" gives false.
        val isScreenShare = consumer.appData["screenShare"] as? Boolean == true
        // Audio consumers are skipped here, and only video tracks reach the participant.
        // Screen-share video notifies the participant controller that sharing started, while
        // camera video updates the video track and enabled flag and refreshes the participant.
        if (!(consumer.track is AudioStreamTrack)) {
            if (isScreenShare) {
                participant.setScreenShareTrack(consumer.track as VideoStreamTrack)
                controllerContainer.participantController.onPeerScreenShareStarted(participant)
            } else {
                participant.setVideoTrack(consumer.track as VideoStreamTrack)
                participant.setVideoEnabled((consumer.track as VideoStreamTrack).enabled)
                controllerContainer.participantController.refreshParticipant(participant)
            }
        }
    }

    /**
     * Local screen-share state and the platform capture are cleared first. If no screen producer
     * exists, it returns before sending CLOSE_PRODUCER or raising the share-ended event.
     */
    suspend fun stopShareScreen2() {
        AppLogger.info("stopShareScreen()")
        screenShareTrack = null
        controllerContainer.selfController.selfParticipant.setScreenShareTrack(null)

        mediaUtils.clearScreenshare()

        val data: MutableMap<String, JsonElement> = HashMap()
        val producer = screenProducer ?: return
        data["producerId"] = JsonPrimitive(producer.id)
        // Tells the server, over the chat socket, which producer to close, using a JSON object
        // with a single producerId field.
        controllerContainer.chatSocket.sendMessage(OutboundEventType.CLOSE_PRODUCER, JsonObject(data))
        screenProducer?.close()

        controllerContainer.participantController.onPeerScreenShareEnded(controllerContainer.selfController.selfParticipant)
    }

    /**
     * Compares the server's producer id with each producer in turn and closes and nulls the first
     * match; an unknown id changes nothing.
     */
    override suspend fun handleCloseProducer(producerId: String) {
        if (micProducer?.id == producerId) {
            micProducer?.close("server producer close")
            micProducer = null
        } else if (camProducer?.id == producerId) {
            camProducer?.close("server producer close")
            camProducer = null
        } else if (screenProducer?.id == producerId) {
            screenProducer?.close("server producer close")
            screenProducer = null
        }
    }

    /**
     * Runs on the caller's thread rather than under the mutex. It updates screen-share state,
     * schedules the close on the scope, and drops the consumer from both collections at once.
     */
    override fun handleConsumerClosed(webSocketConsumerModel: WebSocketConsumerClosedModel) {
        val consumerId = webSocketConsumerModel.consumerId

        AppLogger.debug("Mediasoup::consumer::closing", mapOf("consumer.id" to consumerId))

        val consumer = consumers.find { it.id == consumerId }
        if (consumer == null) {
            AppLogger.error("Mediasoup::consumer::close::not_found", mapOf("consumer.id" to consumerId))
            return
        }
        // The cast requires a String peerId in appData, which handleNewConsumerInternal supplies;
        // any other value throws ClassCastException.
        val peerId = consumer.appData["peerId"] as String
        val isScreenShare = consumer.appData["screenShare"] as? Boolean ?: false

        if (ProducerAppData(isScreenShare, peerId).screenShare) {
            val participant = consumerParticipantPair[consumerId]

            // The participant is looked up again in the room data by id, so the share-ended update
            // only happens for a participant still present in the room.
            val roomParticipant = participant?.let { p -> data.participants.find { it.id == p.id } }
            if (roomParticipant != null) {
                roomParticipant.setScreenShareTrack(null)
                controllerContainer.participantController.onPeerScreenShareEnded(roomParticipant)
            }
        }
        // The close runs later on the scope, while the removal below takes effect immediately; the
        // closed check skips a consumer that is already closed.
        scope.launch { if (!consumer.closed) consumer.close() }
        consumers.remove(consumer)
        consumerParticipantPair.remove(consumerId)
        AppLogger.debug("Mediasoup::consumer::closed", mapOf("consumer.id" to consumerId))
    }

    /**
     * Iterates over a copy of the list, closing each consumer that is still open, then empties
     * both collections. Stats unregistration is left to the receive transport's close handler.
     */
    override suspend fun cleanupConsumers() {
        ArrayList(consumers).forEach { if (!it.closed) it.close() }
        consumerParticipantPair.clear()
        consumers.clear()
        AppLogger.debug("Mediasoup::cleanupConsumers")
    }
}
