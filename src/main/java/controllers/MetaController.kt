/*
 * Holds the local meeting and participant metadata and turns spotlight room messages into UI tab
 * changes. Title, timestamp, token, ids and session data are read from or written to meetingInfo,
 * while participant info, room uuid, ready flag and design token are kept here and must be set
 * before their getters are used. initialize() parses the auth token and registers a lifecycle
 * listener. Once a room is joined, that listener subscribes to room messages, and spotlight
 * messages become UiState.TabChanged events.
 */
package controllers

import events.ControllerLifecycle
import zaltevio.JoinRoomModel
import au.JsonHelper
import au.JsonValue
import kotlinx.coroutines.CoroutineScope
import participants.InitState
import participants.MeetingType
import participants.ShareType
import preset.ParticipantInfo
import preset.UiPreset
import logging.SdkLogger as AppLogger
import app.chat.network.ChannelHandler
import events.InboundSocketEvent
import envelope.SocketEnvelope
import inbound.WebSocketRoomMessage

class MetaController(
    private val meetingInfo: TransportStats,
    private val controllerContainer: ControllerContainer,
    private val scope: CoroutineScope,
) : OutboundVideoStats {
    /**
     * Set by setParticipantInfo; getMeetingType, permissions and participantName throw until then,
     * and only participantId checks for that.
     */
    private lateinit var participantInfo: ParticipantInfo
    private lateinit var roomUuid: String
    /**
     * Null until setReady is called; isReady() force-unwraps it, so calling it earlier throws a
     * NullPointerException.
     */
    private var isReady: Boolean? = null
    private lateinit var designToken: UiPreset
    private var initState: InitState = InitState.NotInitialised
    /**
     * Read once at construction; it changes only when refreshBrandId re-reads it from the platform
     * utils.
     */
    private var brandId: String = controllerContainer.platform.utils.brandId

    override val sessionInfo: RemoteInboundStats
        get() = meetingInfo.sessionInfo

    override fun setTitle(title: String) {
        this.meetingInfo.updateTitle(title)
    }

    override fun getBrandId(): String = brandId

    override fun getDesignToken(): UiPreset = designToken

    override fun getRoomUuid(): String = roomUuid

    override fun setRoomUuid(roomUuid: String) {
        this.roomUuid = roomUuid
    }

    override fun setTimestamp(timestamp: String) {
        this.meetingInfo.updateTimestamp(timestamp)
    }

    override fun getAuthToken(): String = meetingInfo.authToken

    override fun getMeetingId(): String = meetingInfo.meetingId

    override fun getMeetingType(): MeetingType {
        // The meeting type is derived from the preset's view type, so it depends on
        // participantInfo being set.
        return MeetingType.fromValue(participantInfo.presetInfo.viewType)
    }

    override fun getRoomName(): String {
        // Gives the same value as getMeetingId.
        return meetingInfo.meetingId
    }

    override fun getSubtitle(): String {
        return meetingInfo.subtitle ?: ""
    }

    override fun getTitle(): String {
        return meetingInfo.title ?: ""
    }

    override fun isReady(): Boolean = isReady!!

    /** The local peer's id in the meeting. */
    val peerId: String
        get() = meetingInfo.sessionInfo.peerId

    /**
     * Returns the peer id unchanged.
     */
    val metaData: String
        get() = peerId

    /** What the participant's preset allows. */
    val permissions: preset.SelfPermissions
        get() = participantInfo.presetInfo.permissions

    val participantName: String
        get() = participantInfo.name

    // Empty until the participant info has been set
    val participantId: String
        get() = if (::participantInfo.isInitialized) participantInfo.id else ""

    private fun setUpSpotlightSocketListener() {
        controllerContainer.socketService.subscribe(
            InboundSocketEvent.WEB_SOCKET_ROOM_MESSAGE,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    // The payload is cast without a check, so a payload of any other type throws a
                    // ClassCastException here.
                    val payload = envelope.payload
                    val message = payload as WebSocketRoomMessage
                    val json = JsonHelper.toJsonObject(message.payload)
                    val roomMessageTypeValue = json?.get("roomMessageType") as JsonValue?
                    val roomMessageTypeString = roomMessageTypeValue?.let { JsonHelper.toJsonString(it) }
                    val roomMessageType = roomMessageTypeString?.content
                    // Every room message whose roomMessageType is not "spotlight" is ignored,
                    // including one that has no roomMessageType.
                    if (roomMessageType != "spotlight") return
                    val currentTab = json?.get("currentTab")?.let { value ->
                        JsonHelper.toJsonObject(value as JsonValue)
                    }
                    val tabIdValue = currentTab?.get("id") as JsonValue?
                    val tabIdString = tabIdValue?.let { JsonHelper.toJsonString(it) }
                    val tabId = tabIdString?.content
                    val tabTypeValue = currentTab?.get("type") as JsonValue?
                    val tabTypeString = tabTypeValue?.let { JsonHelper.toJsonString(it) }
                    val tabType = tabTypeString?.content
                    // Both the tab id and the tab type must be present. If either is missing, the
                    // packet is logged as malformed and dropped.
                    if (tabId == null || tabType == null) {
                        AppLogger.log("MetaController::setUpSpotlightSocketListner::packet is malformed")
                        return
                    }
                    // A type that toShareType does not recognise is dropped without a log.
                    val shareType = toShareType(tabType) ?: return

                    // For example, a payload with roomMessageType "spotlight" and currentTab
                    // {"id":"t1","type":"plugin"} emits TabChanged("t1", PLUGIN).
                    controllerContainer.uiStateHandler.emit(UiState.TabChanged(tabId, shareType))
                }
            },
        )
    }

    val isSessionActive: Boolean get() = this.meetingInfo.isSessionActive

    val mediaConfig get() = meetingInfo.mediaConfig

    fun initialize() {
        // The auth token is parsed before the listener is registered, and the token counts as
        // valid exactly when parsing returns a non-null result.
        meetingInfo.updateParsedToken(controllerContainer.platform.utils.parseAuthToken(meetingInfo.authToken))
        meetingInfo.updateTokenValid(meetingInfo.parsedToken != null)
        registerRoomListener()
    }

    private fun registerRoomListener() {
        controllerContainer.lifecycleNotifier.addListener(object : ControllerLifecycle {
            override fun onJoinRoom(webSocketJoinRoomModel: JoinRoomModel) {
                super.onJoinRoom(webSocketJoinRoomModel)
                // The subscription is made inside the join callback, so spotlight messages are
                // handled only after a room join has been reported.
                setUpSpotlightSocketListener()
            }
        })
    }

    fun refreshBrandId(): String {
        brandId = this.controllerContainer.platform.utils.brandId
        return brandId
    }

    companion object {
        private fun toShareType(type: String): ShareType? {
            // Matching is exact and case-sensitive, so "Plugin" or "screen_share" map to null.
            return when (type) {
                "screenshare" -> ShareType.SCREENSHARE
                "plugin" -> ShareType.PLUGIN
                else -> null
            }
        }
    }

    fun setDesignToken(designToken: UiPreset) {
        this.designToken = designToken
    }

    fun setReady(isReady: Boolean) {
        this.isReady = isReady
    }

    fun setParticipantInfo(participantInfo: ParticipantInfo) {
        this.participantInfo = participantInfo
    }

    fun setInitState(initState: InitState) {
        this.initState = initState
    }
}
