package controllers

import app.chat.network.RoomNodeSocketService
import app.hive.HiveSocketHandler
import app.network.ApiClient
import app.network.JsonProvider
import app.waitlist.RoomNodeWaitlistController
import events.EventEmitter
import host.HostRoomNodeController
import host.HostSocketServiceController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.newSingleThreadContext
import listeners.ChatEventsListener
import listeners.LiveStreamEventsListener
import listeners.MeetingOptionsSink
import listeners.PluginEventsListener
import listeners.PollEventsListener
import listeners.RecordingEventsListener
import listeners.RoomEventListener
import listeners.StageEventsListener
import listeners.WaitlistListener
import listener.DyteListener
import app.hive.DefaultHiveSFUSocketHandler
import callstats.CallStatsClient
import media.DyteHive
import media.MediaManager
import media.SfuMediaManager
import media.SfuUtils
import media2.PlatformUtilsProvider
import room.RoomData
import transport.JsTransportOptions
import observability.DyteLogger
import participants.DyteMeetingInfo
import participants.InitState
import participants.MeetingOptions
import participants.MeetingType
import participants.RoomParticipants
import preset.SocketInitParams
import room.RoomSocketHandler
import socket.SocketService

/**
 * The meeting client's core. [init] reads the auth token, fetches the participant, its preset and
 * the room over the REST API, and makes every controller the container names; [joinRoom] joins over
 * the signalling path the room's data chooses.
 */
class Controller(private val platformUtilsProvider: PlatformUtilsProvider) {
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    private lateinit var container: ControllerContainer
    private lateinit var dyteMeetingInfo: DyteMeetingInfo
    private var joiner: RoomJoiner? = null
    private val initDone = kotlinx.coroutines.CompletableDeferred<Boolean>()

    /** Whether the room's media runs on the edge ("hive"); set from the room's data at init. */
    var useMediaManager = false
        private set

    /** The media layer's object, when it is present. */
    var _sfuUtils: Any? = null
    private var mediaStarted = false
    private var stageScope: CoroutineScope? = null
    private var connectionListener: ConnectionListener? = null

    private val selfEvents = ListenerSlot<MeetingOptionsSink>()
    private val participantEvents = ListenerSlot<DyteListener>()
    private val waitlistEvents = ListenerSlot<WaitlistListener>()
    private val roomEvents = EventEmitter<RoomEventListener>()
    private val meetingEvents = ControllerContainer.MeetingEvents()
    private val chatEvents = ListenerSlot<listeners.ChatListener>()
    private val pluginEvents = EventEmitter<PluginEventsListener>()
    private val pollEvents = EventEmitter<PollEventsListener>()
    private val recordingEvents = EventEmitter<RecordingEventsListener>()
    private val stageEvents = EventEmitter<StageEventsListener>()

    /** Listeners added before init reach the controller made at init. */
    class ListenerSlot<T> {
        private val pending = mutableListOf<T>()
        private var target: EventEmitter<T>? = null

        @Synchronized fun addListener(listener: T) {
            target?.addListener(listener) ?: pending.add(listener)
        }

        @Synchronized fun removeListener(listener: T) {
            target?.removeListener(listener) ?: pending.remove(listener)
        }

        @Synchronized fun attach(emitter: EventEmitter<T>) {
            target = emitter
            pending.forEach { emitter.addListener(it) }
            pending.clear()
        }
    }

    suspend fun init(meetingInfo: DyteMeetingInfo) {
        dyteMeetingInfo = meetingInfo
        try {
            build(meetingInfo)
            container.metaController.setInitState(InitState.Initialised)
            container.metaController.setReady(true)
            initDone.complete(true)
            roomEvents.dispatchEvent { it.onMeetingInitCompleted() }
        } catch (e: Exception) {
            initDone.complete(false)
            DyteLogger.logException("Controller::init::failed", e)
            roomEvents.dispatchEvent { it.onMeetingInitFailed(e) }
        }
    }

    private suspend fun build(meetingInfo: DyteMeetingInfo) {
        val claims = ControllerContainer.parseClaims(meetingInfo.authToken)
            ?: throw IllegalArgumentException("Invalid auth token")
        val meetingId = claims["meetingId"] ?: claims["roomName"] ?: throw IllegalArgumentException("Invalid auth token")
        val peerId = java.util.UUID.randomUUID().toString()
        val info = TransportStats(meetingInfo.authToken, meetingId, RemoteInboundStats(peerId))
        container = ControllerContainer(this, platformUtilsProvider, info, roomEvents, meetingEvents)
        container.peerInfo.updatePeerId(peerId)
        val api = ApiClient(meetingInfo.baseDomain, meetingInfo.authToken, peerId, meetingId, meetingId,
            claims["orgId"] ?: "", claims.containsKey("meetingId"))
        container.apiClient = api
        val participant = api.getParticipantInfo()
        val room = api.getRoomNodeData()
        useMediaManager = room.useHive
        info.updateTitle(room.title)
        info.meetingType = MeetingType.fromValue(participant.presetInfo.viewType)
        info.mediaConfig = ControllerContainer.MediaSettings(meetingInfo.enableAudio, meetingInfo.enableVideo)
        platformUtilsProvider.initialize(container)

        val meta = MetaController(info, container, scope)
        meta.setParticipantInfo(participant)
        meta.setDesignToken(participant.presetInfo.ui)
        meta.setInitState(InitState.Initialising)
        container.metaController = meta
        meta.initialize()
        container.permissionController = PermissionRequester(container)
        container.chatSocket = RoomNodeSocketService(container)
        val edge = SocketService(meetingInfo.baseDomain, peerId, meetingId, meetingInfo.authToken, room.useHive)
        container.socketApi = edge
        container.roomNodeJoiner = RoomNodeController(container)
        val roomSocket = RoomSocketHandler(edge)
        container.hiveController = HiveController(container, HiveSocketHandler(edge, JsonProvider.json,
            platformUtilsProvider.getPlatformUtils()), JsonProvider.json, edge, roomSocket)
        joiner = if (room.useHive) container.hiveController else container.roomNodeJoiner
        container.hostController = if (room.useHive) {
            HostSocketServiceController(participant.presetInfo.permissions.host, edge, container.hiveController)
        } else HostRoomNodeController(container.chatSocket)
        val participants = ParticipantController(container, room.useHive, participant.presetInfo,
            platformUtilsProvider.getVideoUtils(), container.chatSocket, container.hostController, joiner, scope,
            FlutterNotifier(), info.meetingType, edge, roomSocket)
        container.participantController = participants
        val self = SelfController(container.permissionController, container.lifecycleEmitter, peerId, room.useHive, null,
            container.chatSocket, platformUtilsProvider.getMediaUtils(), participant, participants, meta,
            container.hostController, edge, scope, platformUtilsProvider.getVideoUtils())
        container.selfController = self
        participants.selfParticipant = self.getSelfParticipant()
        self.getSelfParticipant().micEnabledOnJoin = meetingInfo.enableAudio
        self.getSelfParticipant().videoEnabled = meetingInfo.enableVideo && self.canEnableVideo
        container.lifecycleEmitter.addListener(self)
        val waitlist = RoomNodeWaitlistController(container, scope)
        container.waitlistController = waitlist
        participants.waitlistController = waitlist
        container.lifecycleEmitter.addListener(waitlist)
        // The media layer of the room's path; it starts when the room is joined.
        val media: SfuUtils = if (room.useHive) {
            DyteHive(participantsModule(), container, DefaultHiveSFUSocketHandler(edge), CallStatsClient()).also { container.mediaHandler = it }
        } else {
            SfuMediaManager(CallStatsClient(), RoomData(participants), container.chatSocket, container.lifecycleEmitter).also { container.mediaBackend = it }
        }
        _sfuUtils = media
        val recording = if (room.useHive) {
            RecordingController(api, false, edge, scope).also { it.registerSocketListeners() }
        } else {
            RecordingRoomNodeController(api, false, container.chatSocket, scope).also {
                it.setupEvents(); it.followBroadcasts(edge); container.lifecycleEmitter.addListener(it)
            }
        }
        recording.events = recordingEvents
        val chatRights = participant.presetInfo.permissions
        val uploader = chat.ChatFileUploader(api)
        val chat: chat.BaseChatController = if (room.useHive) {
            app.chat.model.ChatSocketController(platformUtilsProvider, chatRights.chat.canSendText, chatRights.chat.canSendFiles,
                chatRights.privateChat.canSendText, chatRights.privateChat.canSendFiles, edge, uploader, scope)
        } else {
            app.chat.ChatRoomNodeController(platformUtilsProvider, chatRights.chat.canSendText, chatRights.chat.canSendFiles,
                chatRights.privateChat.canSendText, chatRights.privateChat.canSendFiles, peerId, participant.name,
                container.chatSocket, app.chat.network.ChannelFactory { container.payloadParser().parse(it) }, uploader, scope)
        }
        chat.setChatUuid(meetingId)
        container.chatController = chat
        chatEvents.attach(chat)
        container.recordingController = recording
        // The stage has its own thread: its edge half blocks on the socket while the room's join runs.
        val stageScope = CoroutineScope(newSingleThreadContext("DyteStage")).also { this.stageScope = it }
        val stage = if (room.useHive) {
            stage.StageSocketServiceController(self.getSelfParticipant(), edge, stageScope, participants, self,
                platformUtilsProvider.getMediaUtils(), container.lifecycleEmitter, info.meetingType).also { stage ->
                stage.registerSocketHandlers()
                container.roomNodeController.addListener(object : RoomNodeListener {
                    override fun onRoomJoined(state: state.RoomState) =
                        stage.onRoomJoined(zaltevio.JoinRoomModel(stageStatus = inbound.WebSocketStageStatus.valueOf(state.stageStatus.name)))
                })
            }
        } else {
            stage.StageRoomNodeController(self.getSelfParticipant(), participants, container.hostController, self,
                participant.presetInfo.permissions, container.chatSocket, stageScope).also {
                it.subscribeToSocketEvents(); container.lifecycleEmitter.addListener(it)
            }
        }
        stage.events = stageEvents
        container.stage = stage
        container.hiveController.data = participantsModule()
        self.setMediaHandler(media)
        selfEvents.attach(self)
        participantEvents.attach(participants)
        waitlistEvents.attach(waitlist)

        scope.launch {
            container.eventsEmitter.collect { event ->
                when (event) {
                    is RoomJoinEvent.Joined -> container.eventController.triggerEvent(MeetingRoomEvent.Joined(event.self))
                    is RoomJoinEvent.Failed -> container.eventController.triggerEvent(MeetingRoomEvent.JoinFailed(event.exception))
                    is RoomJoinEvent.Done -> Unit
                }
            }
        }
        container.socketController = SocketController(container).also { it.init(room.useHive) }
        connectionListener = ConnectionListener(platformUtilsProvider) { container.socketController.onSocketDisconnected() }
        container.chatSocket.init(SocketInitParams(peerId, room.roomNodeLink))
        if (!room.useHive) container.roomNodeJoiner.init()
        if (room.useHive) container.hiveController.init()
        if (room.useHive) container.lifecycleEmitter.addListener(container.hiveController)
        // After a dropped socket (onReconnecting) the edge join pauses; on the next connect (onEmit) self takes the
        // new peer id and the room is joined again. The first connect joins nothing here: joinRoom does that.
        container.lifecycleEmitter.addListener(object : events.ControllerLifecycle {
            private var dropped = false
            override fun onReconnecting() { dropped = true; if (room.useHive) container.hiveController.onPause() }
            override fun onEmit() {
                if (!dropped) return
                dropped = false
                self.getSelfParticipant().setPeerId(container.meetingInfo.peerId())
                if (room.useHive) container.hiveController.connectToRoomNode() else container.roomNodeJoiner.onStart()
            }
        })
        DyteLogger.init(this)
    }

    /** Waits for init, connects the sockets and joins over the path the room's data chose. */
    suspend fun joinRoom(onSuccess: () -> Unit, onFailed: () -> Unit) {
        if (!initDone.await()) throw IllegalStateException("the meeting could not be initialised")
        val joiner = joiner!!
        if (!mediaStarted) {
            mediaStarted = true
            JsTransportOptions.withSignalling((_sfuUtils as? MediaManager)?.getSocketHandler()) {
                InitVideoAudioSuspendCallbackA(this).invoke(scope)
            }
        }
        // The edge join tells its own progress; the room node's is told from its join events.
        if (!useMediaManager) eventController().triggerEvent(MeetingRoomEvent.Joining)
        container.socketApi.connect()
        if (!useMediaManager) container.chatSocket.connect()
        joiner.joinRoom(onSuccess, onFailed)
    }

    suspend fun leaveRoom() {
        container.lifecycleEmitter.dispatchEvent { it.onMeetingLeft() }
        if (mediaStarted) (_sfuUtils as SfuUtils).leaveCall()
        container.selfController.setRoomJoined(false)
        container.chatSocket.disconnect()
        container.socketApi.disconnect()
        roomEvents.dispatchEvent { it.onMeetingRoomLeft() }
    }

    suspend fun release() {
        if (!initDone.isCompleted || !initDone.await()) return
        leaveRoom()
        (container.socketApi as SocketService).clear()
        connectionListener?.release()
        stageScope?.let { it.cancel(); (it.coroutineContext[ContinuationInterceptor] as? ExecutorCoroutineDispatcher)?.close() }
    }

    private fun eventController() = container.eventController

    fun getMeetingConfig() = MeetingConfig(MeetingOptions(dyteMeetingInfo.enableAudio, dyteMeetingInfo.enableVideo))

    class MeetingConfig(private val options: MeetingOptions) {
        fun getMeetingOptions() = options
    }

    fun getControllerContainer() = container

    fun coroutineScope() = scope

    fun metaController() = container.metaController

    fun apiService() = container.apiClient

    /** The device and app, for the logs. */
    fun sdk() = this

    fun platform() = Platform()

    inner class Platform {
        private val utils get() = platformUtilsProvider.getPlatformUtils()
        fun sdkVersion() = "android-core"
        fun deviceModel() = utils.getDeviceModelInfo()
        fun getDeviceType() = utils.getDeviceType()
        fun osName() = utils.getPlatformType()
        fun appVersion() = utils.getSdkVersion()
        fun platformVersion() = utils.getSdkVersion()
        fun currentTime() = utils.getCurrentTime()
        fun getCurrentTime() = utils.getCurrentTime()
    }

    fun pluginEvents() = pluginEvents
    fun chatEvents() = chatEvents
    fun roomEvents() = roomEvents
    fun participantEvents() = participantEvents
    fun pollEvents() = pollEvents
    fun recordingEvents() = recordingEvents
    fun selfEvents() = selfEvents
    fun stageEvents() = stageEvents
    fun waitlistEvents() = waitlistEvents
    fun meetingEvents() = meetingEvents

    fun audioModule() = container.selfController.getSelfParticipant()
    fun videoModule() = container.selfController.getSelfParticipant()
    fun screenShareModule() = container.selfController.getSelfParticipant()
    fun participantsModule() = RoomParticipants(container.participantController, container.hostController, container.waitlistController)
    fun pollsModule() = container.pollsController
    fun recordingModule() = container.recordingController
    fun chatModule() = container.chatController as chat.BaseChatController
    fun waitlistModule() = container.waitlistController
    fun stageModule() = container.stage
    fun meetingModule() = container.metaController
    fun selfModule() = container.participantController.selfParticipant
}
