package controllers

import app.chat.network.ChatConnection
import app.chat.network.RoomNodeSocketService
import app.network.ApiClient
import app.network.JsonProvider
import app.waitlist.WaitlistController
import events.ControllerLifecycle
import events.EventEmitter
import host.HostController
import inbound.WebSocketConsumerModel
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import listeners.LiveStreamEventsListener
import listeners.RoomEventListener
import media.MediaBackend
import media2.PermissionsUtils
import media2.PlatformUtilsProvider
import parsing.PayloadParser
import participants.MeetingType
import socket.SocketApi

/** What the meeting's parts need to reach each other: made by [Controller] at init, one per meeting. */
class ControllerContainer(
    val controller: Controller,
    val platformUtilsProvider: PlatformUtilsProvider,
    override val meetingInfo: TransportStats,
    val roomEvents: EventEmitter<RoomEventListener>,
    val meetingEvents: MeetingEvents,
) : ConsumerPeerInfo, ProducerStats {
    lateinit var apiClient: ApiClient
    lateinit var metaController: MetaController
    lateinit var permissionController: PermissionRequester
    lateinit var selfController: SelfController
    lateinit var participantController: ParticipantController
    lateinit var hostController: HostController
    lateinit var waitlistController: WaitlistController
    lateinit var roomNodeJoiner: RoomNodeController
    lateinit var hiveController: HiveController
    lateinit var mediaHandler: media.MediaManager

    /** Room-state listeners of the edge join. */
    val roomNodeController = EventEmitter<RoomNodeListener>()
    lateinit var socketController: SocketController
    lateinit var chatSocket: RoomNodeSocketService
    override lateinit var socketApi: SocketApi

    /** The media layer and the feature controllers plug in here; a meeting without them only signals. */
    var mediaBackend: MediaBackend? = null
    var mediaController: MediaControls? = null
    var chatController: ChatHooks? = null
    var pollsController: RoomJoinHook? = null
    var liveStreamController: LiveStreamHooks? = null
    var stageController: StageHooks? = null
    /** The stage of a webinar or livestream, over the room's signalling path. */
    var stage: stage.RoomNodeController? = null
    var webinarController: StageHooks? = null
    var roomSyncController: RoomSyncHooks? = null
    lateinit var recordingController: BaseNodeController

    override val chatConnection: ChatConnection get() = chatSocket
    val socketService: ChatConnection get() = chatSocket
    val roomController: ParticipantController get() = participantController
    val apiService get() = apiClient

    /** Logs the socket's and the media transports' states. */
    override val connectionController = TransportStateLogger(this)
    val traceManager = observability.TraceManager(this)

    override val peerInfo = PeerInfo(meetingInfo)
    override val transitionConfig = TransitionConfig(24 * 60 * 60 * 1000L)
    override val lifecycleEmitter = EventEmitter<ControllerLifecycle>()
    val internalEventsEmitter get() = lifecycleEmitter
    val lifecycleNotifier get() = lifecycleEmitter

    /** Join progress of the room-node path. */
    val eventsEmitter = MutableSharedFlow<RoomJoinEvent>(extraBufferCapacity = 64)
    val eventController = EventController(roomEvents)
    val uiStateHandler = UiStateController()
    val socketEvents = PayloadParser(JsonProvider.json)
    val services by lazy { Services(platformUtilsProvider) }
    val platform = Platform()
    private val consumers = mutableListOf<WebSocketConsumerModel>()

    fun meetingInfo() = meetingInfo
    fun sdk() = controller.sdk()
    fun payloadParser() = socketEvents
    fun uiStates() = uiStateHandler
    fun getUiStateController() = uiStateHandler
    fun utils() = this
    fun urlCodec() = this
    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
    fun consumers() = consumers

    /** The kind and the peer of a consumer the room node made, from its message. */
    override fun getConsumerKind(consumerId: String) = consumers.lastOrNull { it.id == consumerId }?.kind

    override fun getConsumerAppData(consumerId: String) = consumers.lastOrNull { it.id == consumerId }?.let {
        ProducerStats.ConsumerAppData(it.appData?.peerId ?: it.peerId, it.appData?.screenShare ?: false)
    }
    fun mediaController() = mediaBackend
    @JvmName("requireMediaController")
    fun getMediaController(): MediaControls = mediaController ?: throw IllegalStateException("the meeting has no media layer")

    /** A fresh peer id for a new session of the sockets. */
    override suspend fun fetchPeerId(): String = UUID.randomUUID().toString()

    /** The local peer: its id, the next one to use (the meeting's peer id from then on), and the session it is in. */
    class PeerInfo(private val meetingInfo: TransportStats) {
        var peerId: String = UUID.randomUUID().toString()
            private set
        val newPeerId: String get() = UUID.randomUUID().toString().also { peerId = it; meetingInfo.setPeerId(it) }
        var sessionRoomId: String = ""

        fun updatePeerId(peerId: String) {
            if (peerId.isNotEmpty()) this.peerId = peerId
        }
    }

    class TransitionConfig(val refreshIntervalMillis: Long)

    /** The platform's permission prompts. */
    class Services(provider: PlatformUtilsProvider) {
        val permissions: PermissionsUtils = provider.getPlatformPermissionsUtils()
            ?: throw IllegalStateException("the platform gives no permission prompts")
    }

    /** Reads the auth token's claims. */
    inner class Platform {
        val utils = this

        val brandId: String get() = meetingInfo.parsedToken?.get("brandId") ?: ""

        fun parseAuthToken(token: String): Map<String, String>? = parseClaims(token)
    }

    /** Room listeners hear the join progress. */
    class EventController(private val roomEvents: EventEmitter<RoomEventListener>) {
        fun triggerEvent(event: MeetingRoomEvent) = roomEvents.dispatchEvent { it.onRoomEvent(event) }
    }

    /** The meeting's own events: room listeners and livestream listeners. */
    class MeetingEvents : EventEmitter<RoomEventListener>() {
        val liveStream = EventEmitter<LiveStreamEventsListener>()

        fun addRoomListener(listener: RoomEventListener) = addListener(listener)
        fun removeRoomListener(listener: RoomEventListener) = removeListener(listener)
        fun addLiveStreamListener(listener: LiveStreamEventsListener) = liveStream.addListener(listener)
        fun removeLiveStreamListener(listener: LiveStreamEventsListener) = liveStream.removeListener(listener)
    }

    /** The state the meeting screen shows. */
    class UiStateController {
        val state = MutableStateFlow<UiState>(UiState.Empty)

        fun emit(uiState: UiState) {
            state.value = uiState
        }

        fun setState(uiState: UiState) = emit(uiState)
    }

    /** The local media as the room-node join drives it (the media layer implements it). */
    interface MediaControls {
        val mediaHandler: Resettable
        val mediaSettings: MediaSettings
        val videoController: VideoControls
        suspend fun init()
    }

    interface Resettable {
        fun reset()
    }

    class MediaSettings(val audioEnabled: Boolean, val videoEnabled: Boolean)

    interface VideoControls {
        fun canEnableVideo(): Boolean
    }

    /** What chat, polls, livestream, stage and the room sync do when the room is joined. */
    interface RoomJoinHook {
        fun onRoomJoined()
    }

    interface ChatHooks : RoomJoinHook {
        fun onJoined()
        fun setRoomState(state: String)
    }

    interface LiveStreamHooks {
        fun refresh()
    }

    interface StageHooks {
        fun onJoined()
        fun join()
    }

    interface RoomSyncHooks {
        suspend fun sendGetParticipants()
    }

    fun meetingType(): MeetingType = metaController.getMeetingType()

    companion object {
        /** The claims of an auth token's payload (the middle part, base64url JSON); null when it is not one. */
        fun parseClaims(token: String): Map<String, String>? = try {
            val payload = String(Base64.getUrlDecoder().decode(token.split(".")[1]))
            JsonProvider.json.parseToJsonElement(payload).jsonObject.mapValues { (it.value as? JsonPrimitive)?.content ?: it.value.toString() }
        } catch (e: Exception) {
            null
        }
    }
}
