/*
 * Tracks who is in a meeting and which of them the grid shows, turning room socket events into
 * roster changes and listener callbacks. Chat meetings only listen for join events and reload the
 * chat channel's participant list. Other meetings subscribe to peer, pin, speaker, mute, consumer
 * and stage events, which feed addPeer, onPeerLeft and the stage-update methods. These paths share
 * and rewrite the roster (joinedParticipants), the ordered stage (stageParticipants), the pin, the
 * selection and pageInfo. When hiveEnabled, the stage is rebuilt from peer priorities, and
 * consumers are opened or closed to match.
 */
package controllers

import controllers.BaseController
import events.ControllerLifecycle
import events.InboundSocketEvent
import events.OutboundSocketEvent
import host.HostController
import inbound.WebSocketActiveSpeakerModel
import inbound.WebSocketConsumerClosedModel
import inbound.WebSocketConsumerModel
import inbound.WebSocketGetPageModel
import inbound.WebSocketMeetingPeerUser
import inbound.WebSocketPeerLeftModel
import inbound.WebSocketPeerMuteModel
import inbound.WebSocketPeerPinnedModel
import inbound.WebSocketSelectedPeersModel
import inbound.WebSocketStageStatus
import io.evbenor.core.VideoView
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import listener.DyteListener
import listener.ParticipantUpdateListener
import observability.DyteLogger
import models.ChatParticipant
import participants.RoomParticipants as DyteParticipants
import participants.DyteSelfParticipant
import participants.MeetingType
import participants.Participant
import participants.ParticipantSnapshot
import participants.PeerStateTracker
import waitlist.BaseParticipant
import envelope.SocketEnvelope as InboundSocketMessage
import preset.PresetInfo
import proto.ChatChannelParticipant
import proto.GetAllChatChannelResponse
import proto.PeerInfoResponse
import zaltevio.JoinRoomModel as WebSocketJoinRoomModel
import zaltevio.RoomStateModel as WebSocketRoomStateModel
import room.RoomSocketEvent
import room.RoomSocketHandler
import app.chat.network.RoomNodeSocketService
import socket.SocketMessageListener
import socket.SocketApi
import socket.MessageListener as SocketServiceEventListener
import socket.SocketEvents.RoomEvent as SocketEvents
import events.EventEmitter
import to.g1_2
import utils.MeetingTypeUtils
import utils.ParticipantList
import utils.ParticipantStore
import media2.VideoUtils
import app.waitlist.WaitlistController

/**
 * Implements OverallConsumerStats and ControllerLifecycle, so media and room-join code call back
 * into it through methods such as onSelfJoined, onPeerVideoEnabled and setPage. mediaController,
 * videoUtils and socketService may be null and are reached only through null-safe calls.
 */
class ParticipantController(
    private val mediaController: ProducerStats?,
    private val hiveEnabled: Boolean,
    private val participantInfo: PresetInfo,
    private val videoUtils: VideoUtils?,
    private val socketController: RoomNodeSocketService,
    private val hostController: HostController,
    private val meetingController: RoomJoiner?,
    private val coroutineScope: CoroutineScope,
    private val flutterNotifier: FlutterNotifier,
    private val meetingType: MeetingType,
    private val socketService: SocketApi?,
    private val roomSocketHandler: RoomSocketHandler,
) : EventEmitter<DyteListener>(),
    OverallConsumerStats,
    ControllerLifecycle{
    /**
     * Roster of everyone in the room, including self once onSelfJoined or setRoomState has run.
     * Each adding path checks the id first, so a peer id appears at most once.
     */
    private val joinedParticipants: ParticipantStore<Participant> = ParticipantStore()
    /**
     * Ordered list of participants on the current grid page. Its order is the on-screen order, so
     * in-place updates keep the remaining participants at their indices.
     */
    private val stageParticipants: ParticipantList<Participant> = ParticipantList()
    /**
     * Peers flagged waitlisted or awaiting approval. addPeer puts them here instead of in the
     * roster, and onPeerLeft removes them only when the id is not in the roster.
     */
    private val waitingParticipants: ParticipantList<Participant> = ParticipantList()
    /**
     * Chat-only list, cleared and refilled as a whole by refreshAllParticipants.
     */
    private val chatChannelParticipants: ArrayList<ChatParticipant> = arrayListOf()
    /**
     * Must be assigned before the first socket event is handled and before any dispatchEvent,
     * since both read it. Reading a lateinit property earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var selfParticipant: DyteSelfParticipant
    lateinit var waitlistController: WaitlistController
    /**
     * Page index checked by onSelectedPeersChanged. It is written only in the non-hive branch of
     * setPage, so with hiveEnabled it stays 0.
     */
    private var currentPage: Int = 0
    /**
     * Id of the pinned peer. It may name a peer that is not in the roster, because onPinPeer
     * stores the id before looking it up.
     */
    private var pinnedPeerId: String? = null
    private var activeSpeakerId: String? = null
    /**
     * Peer ids whose media is being consumed for the grid. updateActiveParticipantsHiveNode
     * compares against it to decide which consumers to close or open, and updateStageParticipants
     * overwrites it with the stage ids when meetingController is a HiveController.
     */
    override var selectedPeerIds: Set<String> = LinkedHashSet()
    /**
     * Per-peer priority counts written by updateActiveParticipantsWithPriorities and read by
     * refreshGridParticipants and the hive branch of setPage.
     */
    private val peerPriorities = PeerStateTracker()
    /**
     * Starts with zero counts and both neighbour flags false. updatePagination replaces it only
     * when the recomputed value differs.
     */
    private var pageInfo: PageInfo = PageInfo(0, 0, false, false)
    /**
     * Per-peer update listeners. Each list is replaced rather than mutated, so a list that
     * dispatchParticipantUpdate is iterating is not changed by an add or remove.
     */
    private val listenersByPeer: HashMap<String, ArrayList<ParticipantUpdateListener>> = hashMapOf()
    /**
     * Listener callbacks run here, on the main dispatcher that MainScope uses, separate from
     * coroutineScope.
     */
    private val backgroundScope = MainScope()
    /**
     * Stage statuses taken from room socket Joined events, keyed by peer id, kept in insertion
     * order and removed when resolveJoinedParticipant first reads them.
     */
    private val peerStageStatuses: MutableMap<String, WebSocketStageStatus> = LinkedHashMap()

    init {
        // Runs at construction, so the subscriptions exist before selfParticipant is assigned.
        // Chat meetings register only the join-room listener on socketService. All other meetings
        // get the meeting subscriptions and the room socket flow.
        if (meetingType == MeetingType.CHAT) {
            subscribeToJoinRoomEvents()
        } else {
            subscribeToMeetingRoomEvents()
        }
    }

    // ── Web-socket stage status ────────────────────────────────────────────────

    /**
     * Requests the current stage status for a single peer from the room socket
     * [roomSocketHandler] and converts it to a [WebSocketStageStatus]. Returns `null`
     * if the peer or its stage status isn't available.
     */
    private suspend fun getPeerWebSocketStageStatus(peerId: String): WebSocketStageStatus? =
        roomSocketHandler
            .getPeer(peerId)
            ?.stageStatus
            ?.let { fromStageStatus(it) }

    /**
     * Ignores other event ids and a null payload. A payload that fails to decode as
     * PeerInfoResponse is logged and dropped. Any join by a different user reloads the whole chat
     * list rather than adding just that one peer.
     */
    private suspend fun handleJoinRoomEvent(
        eventType: Int,
        data: ByteArray?
    ) {
        if (eventType != SocketEvents.JOIN_ROOM.id) return
        val peerInfo = data ?: return
        val peerJoinData =
            try {
                PeerInfoResponse.ADAPTER
                    .decode(peerInfo)
            } catch (ex: Exception) {
                DyteLogger.info("ParticipantController::handle JOIN_ROOM event::failed to decode PeerInfoResponse")
                return
            }
        val joinedPeer = peerJoinData.peer


        // Compares userId, not peer id, so any join carrying self's userId skips the refresh.
        joinedPeer?.let {
            // Our own join doesn't need a refresh
            if (it.userId == selfParticipant.userId) return
            refreshAllParticipants()
        } ?: DyteLogger.info("ParticipantController::handle JOIN_ROOM event::received peer is null")
    }

    /**
     * Fetches all participants added to the chat channel and replaces the local list.
     */
    private suspend fun refreshAllParticipants() {
        // Each failure path (no socketService, a thrown request, a null response, an undecodable
        // reply) logs and returns with chatChannelParticipants left as it was.
        val socketService = socketService ?: run {
            DyteLogger.info("ParticipantController::refreshAllParticipants::socketService not provided")
            return
        }
        val response = try {
            socketService.requestResponse(
                SocketEvents.GET_ALL_ADDED_PARTICIPANTS.id,
                null
            )
        } catch (e: Exception) {
            DyteLogger.error("ParticipantController::refreshAllParticipants::socket request failed ${e.message}")
            return
        }
        response?.let {
            val chatResponse =
                try {
                    GetAllChatChannelResponse.ADAPTER.decode(response)
                } catch (e: Exception) {
                    DyteLogger.warn("ParticipantController::refreshAllParticipants::failed to decode getAllChatChannelResponse")
                    return
                }
            // Clearing and refilling replaces the list's contents. Listeners receive this same
            // mutable list instance, not a copy.
            chatChannelParticipants.clear()
            chatResponse.participants.forEach { chatChannelParticipant ->
                chatChannelParticipants.add(fromChatChannel(chatChannelParticipant))
            }
            // Sent through dispatchEvent, so the update is dropped if self has not yet joined the
            // room.
            dispatchEvent {
                it.onAllParticipantsUpdated(chatChannelParticipants)
            }
        } ?: DyteLogger.warn("ParticipantController::refreshAllParticipants::socket response is null")
    }

    private fun onNoActiveSpeaker() {
        DyteLogger.info("ParticipantController::onNoActiveSpeaker::")
        activeSpeakerId = null
        dispatchEvent { it.onNoActiveSpeaker() }
    }

    private fun onActiveSpeaker(peerId: String) {
        DyteLogger.info("ParticipantController::onActiveSpeaker::")
        // activeSpeakerId is stored even when the peer is not in the roster. In that case only the
        // listener event is skipped.
        activeSpeakerId = peerId
        joinedParticipants.find { it.id == peerId }?.let { speaker ->
            dispatchEvent { it.onActiveSpeakerChanged(speaker) }
        } ?: DyteLogger.info("ParticipantController::onActiveSpeaker::did not find active")
    }

    /**
     * Looks up the peer's listeners inside a coroutineScope launch, then runs each listener's
     * update in its own backgroundScope coroutine, so callers never wait on listener code. A peer
     * with no registered listeners gets nothing.
     */
    private fun dispatchParticipantUpdate(peerId: String, update: ParticipantUpdateListener.() -> Unit) {
        coroutineScope.launch {
        listenersByPeer[peerId]?.forEach { listener ->
            backgroundScope.launch { listener.update() }
        }
        }
    }

    private fun subscribeToJoinRoomEvents() {
        // Registered for JOIN_ROOM only. When socketService is null, no listener is added. Each
        // message is handed to handleJoinRoomEvent on coroutineScope, which checks the event id
        // again.
        socketService?.addListener(
            SocketEvents.JOIN_ROOM.id,
            object : SocketServiceEventListener {
                override fun onMessage(eventType: Int, eventId: String?, data: ByteArray?) {
                    coroutineScope.launch {
                        handleJoinRoomEvent(eventType, data)
                    }
                }
            },
        )
    }

    private fun subscribeToMeetingRoomEvents() {
        // Each handler casts event.payload to the model that its event carries. A payload of
        // another type throws ClassCastException inside that handler.
        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_PEER_JOINED,
            object : SocketMessageListener {
                override suspend fun onMessage(event: InboundSocketMessage) {
                    addPeer(event.payload as WebSocketMeetingPeerUser)
                }
            },
        )
        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_PEER_LEFT,
            object : SocketMessageListener {
                override suspend fun onMessage(event: InboundSocketMessage) {
                    onPeerLeft(event.payload as WebSocketPeerLeftModel)
                }
            },
        )
        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_SELECTED_PEERS,
            object : SocketMessageListener {
                override suspend fun onMessage(event: InboundSocketMessage) {
                    onSelectedPeersChanged(event.payload as WebSocketSelectedPeersModel)
                }
            },
        )
        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_PEER_PINNED,
            object : SocketMessageListener {
                override suspend fun onMessage(event: InboundSocketMessage) {
                    onPinPeer((event.payload as WebSocketPeerPinnedModel).peerId)
                }
            },
        )
        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_ACTIVE_SPEAKER,
            object : SocketMessageListener {
                override suspend fun onMessage(event: InboundSocketMessage) {
                    onActiveSpeaker((event.payload as WebSocketActiveSpeakerModel).peerId)
                }
            },
        )
        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_NO_ACTIVE_SPEAKER,
            object : SocketMessageListener {
                override suspend fun onMessage(event: InboundSocketMessage) {
                    onNoActiveSpeaker()
                }
            },
        )
        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_PEER_MUTED,
            object : SocketMessageListener {
                override suspend fun onMessage(event: InboundSocketMessage) {
                    onPeerAudioMuted(event.payload as WebSocketPeerMuteModel)
                }
            },
        )
        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_PEER_UNMUTED,
            object : SocketMessageListener {
                override suspend fun onMessage(event: InboundSocketMessage) {
                    onPeerAudioUnmuted(event.payload as WebSocketPeerMuteModel)
                }
            },
        )
        // PAUSE_CONSUMER and CLOSE_CONSUMER both go to onPeerVideoMuted, so a paused consumer is
        // handled like a closed one.
        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_PAUSE_CONSUMER,
            object : SocketMessageListener {
                override suspend fun onMessage(event: InboundSocketMessage) {
                    onPeerVideoMuted(event.payload as WebSocketConsumerClosedModel)
                }
            },
        )
        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_CLOSE_CONSUMER,
            object : SocketMessageListener {
                override suspend fun onMessage(event: InboundSocketMessage) {
                    onPeerVideoMuted(event.payload as WebSocketConsumerClosedModel)
                }
            },
        )
        // This handler and the next set self's stage status directly, with no dispatchEvent and no
        // per-peer callback.
        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_REMOVED_FROM_STAGE,
            object : SocketMessageListener {
                override suspend fun onMessage(event: InboundSocketMessage) {
                    selfParticipant.stageStatus = StageStatus.OFF_STAGE
                }
            },
        )
        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_STARTED_PRESENTING,
            object : SocketMessageListener {
                override suspend fun onMessage(event: InboundSocketMessage) {
                    selfParticipant.stageStatus = StageStatus.ON_STAGE
                }
            },
        )
        // Collects room socket events on coroutineScope for as long as that scope lives. Only
        // Joined events for other peers that carry a stage status are cached, for
        // resolveJoinedParticipant to use.
        roomSocketHandler.events.let { eventsFlow ->
            eventsFlow.onEach { event ->
                when (event) {
                    is RoomSocketEvent.Joined -> {
                        val peer = event.peer
                        val stageStatus = peer.stageStatus
                        if (peer.peerId == selfParticipant.id || stageStatus == null) return@onEach
                        peerStageStatuses[peer.peerId] = fromStageStatus(stageStatus)
                    }
                    else -> Unit
                }
            }.launchIn(coroutineScope)
        }
    }

    /**
     * Recomputes pageInfo from the roster size and maxParticipantsPerPage. Example: 10
     * participants at 9 per page gives 10 - 1 >= 9, so totalPages = ceil(10 / 9) + 1 = 3. On page
     * 0, hasNextPage is true (0 < 2) and hasPreviousPage is false. With 5 participants, 4 < 9
     * gives one page. The default argument keeps the current page; updateStageParticipants passes
     * the new one.
     */
    private fun updatePagination(currentPage: Int = pageInfo.currentPage) {
        val participantCount = joinedParticipants.size()
        val participantsPerPage = participantInfo.gridInfo.maxParticipantsPerPage
        val totalPages = if (participantCount - 1 >= participantsPerPage) {
                ceil(joinedParticipants.size().toFloat() / participantsPerPage).toInt() + 1
        } else {
            1
        }
        val hasNextPage = currentPage < totalPages - 1
        val hasPreviousPage = currentPage > 0
        val updatedPageInfo = pageInfo.copy(
            totalPages,
            currentPage,
            hasNextPage,
            hasPreviousPage,
        )
        if (updatedPageInfo != pageInfo) {
            pageInfo = updatedPageInfo
        }
    }

    fun getJoinedParticipants(): ParticipantStore<Participant> = joinedParticipants

    /**
     * Returns null when nothing is pinned or when the pinned id is not in the roster.
     */
    fun getPinnedParticipant(): Participant? =
        joinedParticipants.find { it.id == pinnedPeerId }

    override fun getVideoView(dyteMeetingParticipant: Participant): VideoView? =
        videoUtils?.getVideoView(dyteMeetingParticipant)

    /**
     * Throws IllegalStateException through error() when the meeting type has no media or
     * videoUtils is null, so it never returns null.
     */
    override fun getScreenShareView(dyteMeetingParticipant: Participant): VideoView {
        if (!MeetingTypeUtils.isMediaEnabled(meetingType)) {
            DyteLogger.error("ParticipantController::getScreenShareView::cannot create screenShareView in a CHAT meeting")
            error("ScreenShareView not available in CHAT meeting")
        }
        return videoUtils?.getScreenShareView(dyteMeetingParticipant) ?: run {
            DyteLogger.error("ParticipantController::getScreenShareView::videoUtils is null")
            error("Failed to get screenShareView")
        }
    }

    /**
     * Returns snapshots of only those participants that currently have a screenShareTrack. The
     * screen-share start and end handlers send this list out as ScreenShareUpdated.
     */
    fun getParticipantsList(): List<ParticipantSnapshot> =
        joinedParticipants.filter { it.screenShareTrack != null }.map { ParticipantSnapshot.fromParticipant(it) }

    fun getStageParticipants(): ParticipantList<Participant> = stageParticipants

    /**
     * Adds self to the roster first, then every peer in the join payload with isJoinedPeer =
     * false, so addPeer builds each one from the payload without the stage-status lookup. The pin
     * event is sent only if the pinned id is already in the roster, which is why peers are added
     * before this check.
     */
    override fun onSelfJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        if (joinedParticipants.find { it.id == selfParticipant.id } == null) {
            joinedParticipants.add(selfParticipant)
        }
        if (!webSocketJoinRoomModel.peers.isEmpty()) {
            webSocketJoinRoomModel.peers.forEach {
                addPeer(it, isJoinedPeer = false)
            }
        }
        if (!webSocketJoinRoomModel.pinnedPeerId.isNullOrEmpty()) {
            pinnedPeerId = webSocketJoinRoomModel.pinnedPeerId
            joinedParticipants.find { it.id == pinnedPeerId }?.let { pinnedParticipant ->
                dispatchEvent { it.onParticipantPinned(pinnedParticipant) }
            }
        }
    }

    /**
     * Follows the same peer path as onSelfJoined, but neither adds self nor restores the pin.
     */
    override fun onRoomState(webSocketRoomStateModel: WebSocketRoomStateModel) {
        webSocketRoomStateModel.roomState.peers.forEach { peer ->
            addPeer(peer, isJoinedPeer = false)
        }
    }

    /**
     * Only chat meetings reload the participant list here, and the reload runs in coroutineScope's
     * context rather than the caller's.
     */
    override suspend fun handleSocketServiceRoomJoined() {
        if (meetingType != MeetingType.CHAT) {
            return
        }
        withContext(coroutineScope.coroutineContext) {
            refreshAllParticipants()
        }
    }

    /**
     * Removes the participant's video view through videoUtils, then sends onVideoUpdate to that
     * peer's listeners only.
     */
    override fun onPeerVideoDisabled(participant: Participant) {
        participant.videoEnabled = false
        videoUtils?.removeVideoView(participant)
        refreshParticipant(participant)
    }

    override fun onPeerVideoEnabled(
        participant: Participant,
        videoTrack: g1_2,
    ) {
        // Stores the track on the participant. Only per-peer listeners are notified, not room
        // listeners.
        participant.videoEnabled = true
        participant.videoTrack = videoTrack
        refreshParticipant(participant)
    }

    /**
     * Unknown peer ids are logged and ignored. Known peers get audioEnabled cleared and an
     * onAudioUpdate callback through notifyParticipantUpdate.
     */
    fun onPeerAudioMuted(webSocketPeerMuteModel: WebSocketPeerMuteModel) {
        val participant = joinedParticipants.find { it.id == webSocketPeerMuteModel.peerId }
        if (participant == null) {
            DyteLogger.warn("ParticipantController::onPeerAudioMuted::joinedParticipant with peerId ${webSocketPeerMuteModel.peerId} not found")
            return
        }
        participant.audioEnabled = false
        notifyParticipantUpdate(participant)
    }

    fun onPeerAudioUnmuted(webSocketPeerMuteModel: WebSocketPeerMuteModel) {
        val participant =
            joinedParticipants.find { it.id == webSocketPeerMuteModel.peerId }
        if (participant == null) {
            DyteLogger.warn("ParticipantController::onPeerAudioUnmuted::joinedParticipant with peerId ${webSocketPeerMuteModel.peerId} not found")
            return
        }
        participant.audioEnabled = true
        notifyParticipantUpdate(participant)
    }

    /**
     * Keyed by the participant's id. Adding a listener already registered for that id leaves the
     * list unchanged, so it is called once per update.
     */
    override fun addParticipantUpdateListener(
        dyteMeetingParticipant: BaseParticipant,
        dyteParticipantUpdateListener: ParticipantUpdateListener
    ) {
        val listeners = arrayListOf<ParticipantUpdateListener>()
        val peerIdAssociatedWithParticipant = dyteMeetingParticipant.id
        listenersByPeer[peerIdAssociatedWithParticipant]?.let {
            listeners.addAll(it)
            if (!it.contains(dyteParticipantUpdateListener)) {
                listeners.add(dyteParticipantUpdateListener)
            }
        } ?: kotlin.run {
            listeners.add(dyteParticipantUpdateListener)
        }
        listenersByPeer[peerIdAssociatedWithParticipant] = listeners
    }

    /**
     * Removes one equal occurrence and stores a new list. The peer's entry stays in the map even
     * when its list becomes empty.
     */
    override fun removeParticipantUpdateListener(
        dyteMeetingParticipant: BaseParticipant,
        dyteParticipantUpdateListener: ParticipantUpdateListener
    ) {
        listenersByPeer[dyteMeetingParticipant.id]?.let {
            listenersByPeer[dyteMeetingParticipant.id] = ArrayList(it - dyteParticipantUpdateListener)
        }
    }

    // ── Peer event handlers ────────────────────────────────────────────────────

    fun addPeer(
        meetingPeerUser: WebSocketMeetingPeerUser,
        isJoinedPeer: Boolean = true,
    ) {
        // Without hiveEnabled, or for peers from a join or room-state payload (isJoinedPeer =
        // false), the participant is built straight from the payload. Otherwise
        // resolveJoinedParticipant looks up its stage status and may block the calling thread.
        val participant =
            if (!hiveEnabled || !isJoinedPeer) {
                WebSocketMeetingPeerUser.toParticipant(
                    meetingPeerUser,
                    selfParticipant,
                    this,
                    hostController,
                )
            } else {
                resolveJoinedParticipant(meetingPeerUser)
            }
        // Waitlisted or awaiting-approval peers other than self go only to waitingParticipants.
        // They get no roster entry, no pagination change and no listener event.
        if ((participant.flags.isWaitlisted || participant.flags.isAwaitingApproval) &&
            participant.id != selfParticipant.id
        ) {
            waitingParticipants.add(participant)
            return
        }
        // A duplicate id keeps the existing roster entry, yet pagination, onParticipantJoin and
        // the stage checks below still run with the new participant object.
        if (joinedParticipants.find { it.id == participant.id } == null) {
            joinedParticipants.add(participant)
        }
        updatePagination()
        dispatchEvent {
            it.onParticipantJoin(participant)
        }
        // A peer is placed on the stage automatically only outside hiveEnabled, only if it is not
        // hidden or already on stage, and only while the roster is below maxParticipantsPerPage.
        // Example at 9 per page: the ninth participant makes the size 9, so it joins the roster
        // but not the stage.
        if (joinedParticipants.size() >= participantInfo.gridInfo.maxParticipantsPerPage) return
        if (participant.flags.isHidden) return
        if (stageParticipants.find { it.id == participant.id } != null) return
        if (hiveEnabled) return
        stageParticipants.add(participant)
        dispatchEvent {
            it.onActiveParticipantsChanged(stageParticipants.toList())
        }
    }

    fun onPeerLeft(webSocketPeerLeftModel: WebSocketPeerLeftModel) {
        // The roster is searched first. The waiting list is searched only when the id is not in
        // the roster.
        val removedParticipant =
            joinedParticipants.find {
                it.id == webSocketPeerLeftModel.peerId
            }
        val removedFromWaitList =
            if (removedParticipant == null) {
                waitingParticipants.removeIf {
                    it.id == webSocketPeerLeftModel.peerId
                }
            } else {
                false
            }
        // Stage membership and the current page are read before anything is removed, because
        // removing the participant below would lose whether it was on stage. getPageSize returns
        // pageInfo.currentPage, so this flag is true when the leaver was on stage while page 0 was
        // showing.
        val joinedParticipantIsOnStage =
            stageParticipants.toList().any {
                it.id == removedParticipant?.id
            }
        val isStageHoldingOnlyLocalParticipantWhenRefilling =
            joinedParticipantIsOnStage && getPageSize() == 0
        // An id found only on the waiting list is removed there and nothing else happens. An id in
        // neither list is ignored.
        if (removedFromWaitList || removedParticipant == null) return
        if (removedParticipant.screenShareTrack != null) {
            videoUtils?.removeScreenShareView(removedParticipant)
            dispatchEvent {
                it.onScreenShareEnded(removedParticipant)
            }
        }
        // The pin is cleared before the roster removal, so the lookup still finds the leaver to
        // send onParticipantUnpinned.
        pinnedPeerId?.let { pId ->
            if (removedParticipant.id == pId) {
                val pinnedParticipant = joinedParticipants.find { it.id == pinnedPeerId }
                pinnedPeerId = null
                pinnedParticipant?.let { unpinned ->
                    dispatchEvent {
                        it.onParticipantUnpinned(unpinned)
                    }
                }
            }
        }
        joinedParticipants.remove(removedParticipant)
        videoUtils?.removeVideoView(removedParticipant)
        val wasOnStage =
            stageParticipants.removeIf {
                it.id == removedParticipant.id
            }
        // If the leaver empties the stage, setPage is launched for page getPageSize() - 1, or page
        // 0 when already on page 0. Otherwise listeners get the shrunk stage.
        if (wasOnStage) {
            if (stageParticipants.isEmpty()) {
                // Stage is now empty, fall back to the previous page
                coroutineScope.launch {
                    if (getPageSize() > 0) {
                        setPage(getPageSize() - 1)
                    } else {
                        setPage(0)
                    }
                }
            } else {
                dispatchEvent { it.onActiveParticipantsChanged(stageParticipants.toList()) }
            }
        }
        updatePagination()
        dispatchEvent {
            it.onParticipantLeave(removedParticipant)
        }
        // With hiveEnabled, someone leaving a page-0 stage launches a grid refresh from
        // priorities. It passes false, so the selection is not cleared before the rebuild.
        if (hiveEnabled && isStageHoldingOnlyLocalParticipantWhenRefilling) {
            coroutineScope.launch { refreshGridParticipants(false) }
        }
    }

    /**
     * Sends the room event, the per-peer onScreenShareStarted callback and a ScreenShareUpdated
     * snapshot. screenShareTrack is not set here, so the snapshot reflects whatever track is
     * already stored on the participant.
     */
    override fun onPeerScreenShareStarted(participant: Participant) {
        dispatchEvent { it.onScreenShareStarted(participant) }
        dispatchParticipantUpdate(participant.id) {
            onScreenShareStarted()
        }
        flutterNotifier.emit(FlutterEvent.ScreenShareUpdated(getParticipantsList()))
    }

    /**
     * Unlike the start path, this requires the participant to be in the roster. The share view is
     * removed only after all notifications are sent.
     */
    override fun onPeerScreenSharedEnded(participant: Participant) {
        val screenSharingParticipant = joinedParticipants.find { it.id == participant.id }
        if (screenSharingParticipant == null) {
            DyteLogger.warn("ParticipantController::onPeerScreenSharedEnded::screenSharingParticipant with peerId ${participant.id} not found")
            return
        }
        dispatchEvent { it.onScreenShareEnded(participant) }
        dispatchParticipantUpdate(screenSharingParticipant.id) {
            onScreenShareEnded()
        }
        flutterNotifier.emit(FlutterEvent.ScreenShareUpdated(getParticipantsList()))
        videoUtils?.removeScreenShareView(screenSharingParticipant)
    }

    /**
     * consumerId is read in two ways. With hiveEnabled it is matched directly against participant
     * ids. Otherwise mediaController maps it to its kind and app data. Audio consumers are ignored
     * outside hiveEnabled, and a screen-share consumer ends the share instead of disabling the
     * camera.
     */
    fun onPeerVideoMuted(webSocketConsumerClosedModel: WebSocketConsumerClosedModel) {
        val videoConsumerId = webSocketConsumerClosedModel.consumerId

        // Audio consumer closing
        if (!hiveEnabled && mediaController?.getConsumerKind(videoConsumerId) == "audio") {
            return
        }

        if (hiveEnabled) {
            val videoMuted =
                joinedParticipants.find {
                    it.id == videoConsumerId
                }

            if (videoMuted == null) {
                DyteLogger.warn("ParticipantController::onPeerVideoMuted::joinedParticipant with peerId $videoConsumerId not found")
            } else {
                videoMuted.videoEnabled = false
                videoUtils?.removeVideoView(videoMuted)
                refreshParticipant(videoMuted)
            }
            return
        }

        // When mediaController is null, appData is null too, and the event is only logged.
        val appData =
            mediaController?.getConsumerAppData(videoConsumerId)

        if (appData == null) {
            DyteLogger.warn("ParticipantController::onPeerVideoMuted::appData for consumerId $videoConsumerId not found")
        } else {
            val peerId = appData.peerId
            val videoMuted =
                joinedParticipants.find { it.id == peerId }
            if (videoMuted == null) {
                DyteLogger.warn("ParticipantController::onPeerVideoMuted::joinedParticipant with peerId $peerId not found")
            } else {
                if (!appData.isScreenShare) {
                    videoMuted.videoEnabled = false
                    videoUtils?.removeVideoView(videoMuted)
                    refreshParticipant(videoMuted)
                } else {
                    videoMuted.screenShareTrack = null
                    videoUtils?.removeScreenShareView(videoMuted)
                    dispatchEvent {
                        it.onScreenShareEnded(videoMuted)
                    }
                }
            }
        }
    }

    /**
     * Only hiveEnabled meetings react. The participant is found by the model's peerId, and no
     * video view is created here.
     */
    fun onPeerVideoUnmuted(webSocketConsumerClosedModel: WebSocketConsumerModel) {
        if (hiveEnabled) {
            val videoUnmuted =
                joinedParticipants.find {
                    it.id == webSocketConsumerClosedModel.peerId
                }
            if (videoUnmuted == null) {
                DyteLogger.warn("ParticipantController::onPeerVideoUnmuted::joinedParticipant with peerId ${webSocketConsumerClosedModel.peerId} not found")
            } else {
                videoUnmuted.videoEnabled = true
                refreshParticipant(videoUnmuted)
            }
        }
    }

    /**
     * A null id unpins, but only when the pinned peer is still in the roster; otherwise
     * pinnedPeerId is kept. A non-null id is stored even if that peer is not yet in the roster,
     * and getPinnedParticipant returns the peer once it joins. With a HiveController, the pinned
     * peer's media is also consumed.
     */
    fun onPinPeer(pinPeerId: String?) {
        DyteLogger.info("ParticipantController::onPinPeer::$pinPeerId")
        if (pinPeerId == null) {
            pinnedPeerId?.let { pinPeer ->
                val pinnedParticipant = joinedParticipants.find { it.id == pinPeer }
                if (pinnedParticipant != null) {
                    pinnedPeerId = null
                    dispatchEvent { it.onParticipantUnpinned(pinnedParticipant) }
                }
            }
            return
        }
        pinnedPeerId = pinPeerId
        val pinnedParticipant = joinedParticipants.find { it.id == pinnedPeerId }
        if (pinnedParticipant != null) {
            dispatchEvent { it.onParticipantPinned(pinnedParticipant) }
        }
        if (meetingController !is HiveController) {
            return
        }
        coroutineScope.launch {
            meetingController.consumePeer(
                pinPeerId,
            )
        }
    }

    /**
     * Ignored unless currentPage is 0. Without hiveEnabled, the selected ids become the stage
     * through updateStageParticipants at page 0. Self is added when it is selected, when the
     * selection fills a page, or when self is on stage. With hiveEnabled, selected ids get
     * priorities 1, 2, … in order and removed ids get -1, -2, …, so peerIds [a, b] and
     * removedPeerIds [c] give a:1, b:2, c:-1.
     */
    fun onSelectedPeersChanged(webSocketSelectedPeersModel: WebSocketSelectedPeersModel) {
        if (currentPage != 0) {
            return
        }
        val newlyAdded = mutableListOf<String>()
        newlyAdded.addAll(webSocketSelectedPeersModel.peerIds)
        val removedPeers = mutableListOf<String>()
        removedPeers.addAll(webSocketSelectedPeersModel.removedPeerIds ?: emptyList())

        if (!hiveEnabled) {
            if (webSocketSelectedPeersModel.peerIds
                    .contains(selfParticipant.id) ||
                webSocketSelectedPeersModel.peerIds.size >= participantInfo.gridInfo.maxParticipantsPerPage ||
                selfParticipant.stageStatus == StageStatus.ON_STAGE
            ) {
                newlyAdded.add(selfParticipant.id)
            }
            val pageSize = pageInfo.currentPage
            updateStageParticipants(newlyAdded, 0, pageSize)
        } else {
            val peersWithPriority =
                newlyAdded
                    .mapIndexed { index: Int, el: String -> PeerWithPriority(el, index + 1) }
                    .toMutableList()

            peersWithPriority.addAll(
                removedPeers.mapIndexed { index: Int, el: String -> PeerWithPriority(el, -(index + 1)) },
            )
            if (peersWithPriority.size > 0) {
                updateActiveParticipantsWithPriorities(peersWithPriority)
            }
        }
    }

    /**
     * Acts only on page 0. It records the priorities and launches a grid refresh as a manual
     * refresh.
     */
    override fun setPriorities(entries: List<PeerWithPriority>) {
        if (getPageSize() != 0) return
        updateActiveParticipantsWithPriorities(entries.toMutableList(), true)
    }

    fun getActiveSpeakerId(): String? = activeSpeakerId

    /**
     * Returns the current page index from pageInfo, not a count of participants. Callers in this
     * class compare it with 0 to test whether the first page is showing.
     */
    override fun getPageSize(): Int = pageInfo.currentPage

    override fun getPageInfo(): PageInfo = pageInfo

    private fun updateStageParticipants(
        listOf: List<String>,
        page: Int,
        pageSize: Int,
    ) {
        // Ids are resolved to roster participants, and unknown ids are dropped. Self is appended
        // on page 0 outside webinars, or when self is on stage. If pageSize differs from page, the
        // stage is replaced outright. Otherwise it is edited in place: each departing
        // participant's slot goes to the next arriving one, and any extra arrivals are appended.
        // Example: stage [A, B, C] and incoming [A, D, C] removes B at index 1 and puts D there,
        // giving [A, D, C].
        val incomingParticipants = resolveParticipants(listOf).toMutableList()

        var shouldNotify = true
        var selfNewlyAdded = false
        // Always show self if we are on first page
        if (page == 0 &&
            (
                meetingType != MeetingType.WEBINAR ||
                    selfParticipant.stageStatus == StageStatus.ON_STAGE
            )
        ) {
            incomingParticipants.add(selfParticipant)
            selfNewlyAdded = true
        }

        // Off the first page, self is taken off the stage before either the replace or the
        // in-place edit.
        if (page > 0) {
            stageParticipants.removeIf { it.id == selfParticipant.id }
        }
        if (pageSize != page) {
                // simply replace participants on stage
                stageParticipants.clear()
                stageParticipants.addAll(incomingParticipants.toList())

        } else {
            val participantsToBeAddedOnStage =
                differenceOf(
                    incomingParticipants,
                    stageParticipants.toList(),
                ).toMutableList()
            val participantsToBeRemovedFromStage =
                differenceOf(
                    stageParticipants.toList(),
                    incomingParticipants,
                )
            // When nothing is added or removed, listeners are told only if self was appended
            // above.
            if (participantsToBeAddedOnStage.isEmpty() && participantsToBeRemovedFromStage.isEmpty()) {
                shouldNotify = selfNewlyAdded
            }
            participantsToBeRemovedFromStage.forEach { participantToRemove ->
                var indexOfParticipantRemoved = 0
                // Every participant to remove was taken from stageParticipants, so this scan finds
                // its index before reaching the end.
                while (indexOfParticipantRemoved < stageParticipants.size() &&
                    stageParticipants.get(indexOfParticipantRemoved).id != participantToRemove.id
                ) {
                    indexOfParticipantRemoved++
                }
                stageParticipants.removeAt(indexOfParticipantRemoved)
                videoUtils?.removeVideoView(participantToRemove)
                participantsToBeAddedOnStage.firstOrNull()?.let {
                    stageParticipants.add(indexOfParticipantRemoved, it)
                    participantsToBeAddedOnStage.remove(it)
                }
            }
            participantsToBeAddedOnStage.forEach { p ->
                stageParticipants.add(p)
            }
            // Only for a HiveController, the selection is set to the new stage ids and the
            // consumer changes are launched on coroutineScope.
            if (meetingController is HiveController) {
                selectedPeerIds = stageParticipants.toList().map { it.id }.toSet()
                coroutineScope.launch {
                    participantsToBeRemovedFromStage.forEach { meetingController.closeConsumers(it.id) }
                    participantsToBeAddedOnStage.forEach { meetingController.consumePeer(it.id) }
                }
            }
        }
        // Pagination is recomputed for the requested page in both branches, even when listeners
        // are not notified.
        updatePagination(page)
        if (!shouldNotify) return
        dispatchEvent { it.onActiveParticipantsChanged(stageParticipants.toList()) }
    }

    private fun differenceOf(
        a: List<Participant>,
        b: List<Participant>
    ): List<Participant> {
        // Keeps the entries of a whose id does not appear in b, comparing ids rather than objects.
        // It scans b once for every entry of a.
        return a.filter { p1 ->
            b.firstOrNull { p2 -> p1.id == p2.id } == null
        }
    }

    private fun resolveParticipants(listOf: List<String>): List<Participant> {
        // Ids without a roster participant are dropped silently. As a side effect, each resolved
        // participant is marked ON_STAGE, except in hiveEnabled webinars where its stage status is
        // left unchanged.
        return listOf.mapNotNull { peerId ->
            joinedParticipants.find { it.id == peerId }?.also {
                if (hiveEnabled && meetingType == MeetingType.WEBINAR) return@also
                it.stageStatus = StageStatus.ON_STAGE
            }
        }
    }

    private fun resolveJoinedParticipant(meetingPeerUser: WebSocketMeetingPeerUser): Participant {
        // Self is returned as is. For other peers, a status cached from the room socket is used
        // and removed so it is read only once; otherwise roomSocketHandler.getPeer is asked. No
        // status gives OFF_STAGE on the copied payload. Example: a Joined event caching ON_STAGE
        // for p1, then addPeer(p1), yields an ON_STAGE participant and leaves no cache entry.
        if (meetingPeerUser.id == selfParticipant.id) return selfParticipant
        // runBlocking blocks the calling thread until the status is known, which may take a socket
        // round trip when nothing is cached. It runs on the calling thread: peers join on the
        // controller's own thread, which a dispatch to the controller's context would wait on for ever.
        val stageStatus =
            runBlocking {
                // Prefer the status cached from the room socket, consuming it once
                val cachedStageStatus = peerStageStatuses[meetingPeerUser.id]
                if (cachedStageStatus != null) {
                    peerStageStatuses.remove(meetingPeerUser.id)
                    return@runBlocking cachedStageStatus
                }
                getPeerWebSocketStageStatus(meetingPeerUser.id)
            }
        if (stageStatus == null) {
            DyteLogger.warn("ParticipantController::onPeerJoined::hive stageStatus received for ${meetingPeerUser.id} is null")
        }
        return WebSocketMeetingPeerUser.toParticipant(
            meetingPeerUser.copy(stageStatus = stageStatus ?: WebSocketStageStatus.OFF_STAGE),
            selfParticipant,
            this,
            hostController,
        )
    }

    override suspend fun refreshGridParticipants(shouldRemovePins: Boolean) {
        // Runs only while page 0 is showing. It takes prioritized roster peers other than self,
        // fills the remaining slots up to maxParticipantsPerPage - 1 with other roster peers in
        // roster order, and passes the list to updateActiveParticipantsHiveNode. Example at 9 per
        // page: 8 slots, so priorities [A, B] leave 6 for the first six other peers, and ten
        // prioritized peers are cut to the first 8.
        if (getPageSize() != 0) {
            return
        }
        val peerIdsPresent = joinedParticipants.filter { true }.map { it.id }
        val peersWithPriority = peerPriorities.getActivePeers()
        if (getPageSize() != 0) {
            DyteLogger.info("ParticipantController::refreshGridParticipants::not_refreshing_grid_in_not_active_grid_mode")
            return
        }
        // Subtracting one leaves room for self, which updateActiveParticipantsHiveNode appends
        // outside webinars or when self is on stage.
        val maxPeersToAdd = participantInfo.gridInfo.maxParticipantsPerPage - 1
        // A set, so a peer that getActivePeers lists twice takes only one slot.
        val newlyAdded = mutableSetOf<String>()
        newlyAdded.addAll(
            peersWithPriority.filter { it != selfParticipant.id && peerIdsPresent.contains(it) },
        )
        var activeParticipants = newlyAdded.toMutableList()
        val remainingSlots = maxPeersToAdd - newlyAdded.size
        if (remainingSlots >= 0) {
            DyteLogger.info("ParticipantController::refreshGridParticipants::adding_peers")
            activeParticipants.addAll(
                peerIdsPresent.filter { newPeerId ->
                    newPeerId !in newlyAdded && newPeerId != selfParticipant.id
                }.take(remainingSlots),
            )
        } else {
            activeParticipants = activeParticipants.take(maxPeersToAdd).toMutableList()
        }
        updateActiveParticipantsHiveNode(activeParticipants, shouldRemovePins)
    }

    override suspend fun setPage(page: Int) {
        DyteLogger.info("ParticipantController::setPage::$page::current::${getPageSize()}")
        // Negative pages throw IllegalArgumentException. With hiveEnabled, page 0 reuses
        // selectedPeerIds, and later pages are built from prioritized roster peers, the pinned id
        // if it is prioritized, and a slice of the rest sized by what the priorities leave.
        // Without hiveEnabled, the GET_PAGE reply decides, and an empty reply leaves the stage
        // unchanged.
        if (page < 0) {
            throw IllegalArgumentException("page number cant be less than 0")
        }
        if (hiveEnabled) {
            val allParticipants =
                if (page == 0) {
                    selectedPeerIds.toList()
                } else {
                    val participantsWithPriority =
                        peerPriorities.getPeerList().filter {
                            joinedParticipants.any { participant -> participant.id == it }
                        }
                    val pinnedParticipants =
                        participantsWithPriority.filter { it == pinnedPeerId }
                    val allOtherParticipants =
                        joinedParticipants.map { it.id }.filter {
                            it !in participantsWithPriority && it !in pinnedParticipants && it != selfParticipant.id
                        }

                    val maxPageSize =
                        participantInfo.gridInfo.maxParticipantsPerPage
                            .minus(participantsWithPriority.size)
                            .minus(pinnedParticipants.size)
                    // Example: 9 per page with 2 prioritized peers and no pin gives maxPageSize 7.
                    // Page 2 slices the others from 7 to 14, capped at their count, so with 10
                    // others it takes indices 7 to 9 and the page holds 2 + 3 = 5 peers. Page 1
                    // slices from 0 to 7.
                    val from = (page - 1).times(maxPageSize)
                    val to =
                        (maxPageSize * page).let { to ->
                            if (to > allOtherParticipants.size) {
                                allOtherParticipants.size
                            } else {
                                to
                            }
                        }
                    val allParticipantPeers =
                        participantsWithPriority.plus(pinnedParticipants).plus(allOtherParticipants.slice(from until to))
                    allParticipantPeers
                }
            val bundleSize = getPageInfo().currentPage
            updateStageParticipants(
                allParticipants,
                page,
                bundleSize,
            )
            return
        }

        // currentPage is updated only on this path. The request carries {"pageNum": page} as JSON
        // and suspends until a typed reply arrives.
        currentPage = page
        val message =
            hashMapOf<String, JsonElement>(
                "pageNum" to JsonPrimitive(page),
            )
        val response =
            socketController
                .requestTyped<WebSocketGetPageModel>(OutboundSocketEvent.GET_PAGE, JsonObject(message))
        if (!response.peerIds.isEmpty()) {
            val pageSize = pageInfo.currentPage
            updateStageParticipants(
                response.peerIds,
                page,
                pageSize,
            )
        }
    }

    override suspend fun updateActiveParticipantsHiveNode(
        activeParticipants: List<String>,
        isManualRefresh: Boolean,
    ) {
        // Keeps existing stage positions where it can. Slots whose peer is no longer active, or is
        // no longer in the roster, are marked empty. Each newly active peer is appended while the
        // list is shorter than activeParticipants; otherwise it takes the last marked slot.
        // Example: stage [A, B] and active [A, C, D] marks slot 1; C is appended, giving [A, B,
        // C]; then D takes slot 1, giving [A, D, C].
        val currentActiveParticipants: MutableList<String> =
            stageParticipants.toList()
                .map { it.id }
                .toMutableList()

        val oldActiveParticipants = currentActiveParticipants.toList()

        val newLookup: MutableMap<String, Boolean> = mutableMapOf()
        activeParticipants.forEach { newLookup[it] = true }

        val emptyIndex: MutableList<Int> = mutableListOf()

        currentActiveParticipants.forEachIndexed { index, v ->
            // Peer has left the meeting or is not active anymore
            if (!newLookup.containsKey(v) ||
                joinedParticipants.none { it.id == v }
            ) {
                emptyIndex.add(index)
            }
        }

        activeParticipants.forEach {
            if (stageParticipants.toList().none { p -> p.id == it }) {
                if (currentActiveParticipants.size < activeParticipants.size) {
                    currentActiveParticipants.add(it)
                    return@forEach
                }
                // Insert at dropped index
                emptyIndex.removeLastOrNull()?.let { lastIndex ->
                    currentActiveParticipants[lastIndex] = it
                }
            }
        }
        // sortWith is stable, so peers with equal keys keep the slot order built above. Active
        // peers move ahead of inactive ones, and outside webinars the pinned peer comes first of
        // all.
        currentActiveParticipants.sortWith(
            if (meetingType == MeetingType.WEBINAR) {
                compareByDescending<String> { newLookup.containsKey(it) }
            } else {
                compareByDescending<String> { it == pinnedPeerId }.thenByDescending { newLookup.containsKey(it) }
            },
        )
        stageParticipants.clear()

        // The stage is rebuilt only from ids found in the roster. Self is appended afterwards
        // outside webinars, or when self is on stage.
        currentActiveParticipants.forEach {
            val participant =
                joinedParticipants.find { p -> p.id == it }
            if (participant != null) {
                stageParticipants.add(participant)
            } else {
                DyteLogger.info("updateActiveParticipants::participant_not_in_joined_list $it ")
                // Skipped: self (appended below) and a peer that left are not joined peers.
                return@forEach
            }
        }
        if (meetingType != MeetingType.WEBINAR || selfParticipant.stageStatus == StageStatus.ON_STAGE) {
            stageParticipants.add(selfParticipant)
        }

        updatePagination()

        val newOrder = stageParticipants.toList().map { it.id }
        // Listeners hear about the change only when the id order differs from the stage as it was
        // at the start of the call.
        if (oldActiveParticipants != newOrder) {
            dispatchEvent {
                it.onActiveParticipantsChanged(stageParticipants.toList())
            }
        }
        // A manual refresh empties the selection first, so every active peer counts as newly
        // selected and is consumed again.
        if (isManualRefresh) {
            selectedPeerIds = mutableSetOf()
        }
        // Example of the selection diff: with selectedPeerIds {A, B} and active [A, C], B's
        // consumers are closed and its view removed, and C is consumed. selectedPeerIds is updated
        // before either early return below.
        val newSelectedIds = activeParticipants.toSet()
        val peersToRemoveFromSelection = mutableListOf<String>()
        val peersToAddToSelection = mutableListOf<String>()
        selectedPeerIds.forEach {
            if (!newSelectedIds.contains(it)) {
                peersToRemoveFromSelection.add(it)
            }
        }
        newSelectedIds.forEach {
            if (!selectedPeerIds.contains(it)) {
                peersToAddToSelection.add(it)
            }
        }
        selectedPeerIds = newSelectedIds
        if (peersToAddToSelection.size == 0 && peersToRemoveFromSelection.size == 0) {
            DyteLogger.info("ParticipantController::updateActiveParticipants::current_selected_peers_are_same")
            return
        }
        if (!hiveEnabled) {
            return
        }
        // meetingController is cast to HiveController for each call. This point is reached only
        // with hiveEnabled.
        peersToRemoveFromSelection.forEach {
            (meetingController as HiveController).closeConsumers(
                it,
            )
            joinedParticipants.find { p -> p.id == it }?.let { participant ->
                videoUtils?.removeVideoView(participant)
            }
        }
        peersToAddToSelection.forEach {
            (meetingController as HiveController).consumePeer(
                it,
            )
        }
    }

    override fun updateActiveParticipantsWithPriorities(
        peersWithPriority: List<PeerWithPriority>,
        isManualRefresh: Boolean,
    ) {
        // Only peers in the roster have their counts updated in peerPriorities; other entries are
        // dropped. A manual refresh then launches refreshGridParticipants(false), which does not
        // clear the selection.
        peersWithPriority.forEach { param ->
            if (joinedParticipants.any { it.id == param.peerId }) {
                peerPriorities.updateCount(param.peerId, param.priority)
            }
        }
        if (isManualRefresh) {
            coroutineScope.launch {
                refreshGridParticipants(false)
            }
        }
    }

    /**
     * Blocks the caller until the block finishes on coroutineScope's context. Returns null for an
     * unknown peer or an unchanged status. Otherwise it stores the new status, sends
     * onStageStatusUpdated to that peer's listeners, and returns the old status together with the
     * participant.
     */
    override fun updatePeerStageStatus(
        peerId: String,
        updatedStageStatus: StageStatus,
    ): OverallConsumerStats.StageStatusChange? =
        runBlocking(coroutineScope.coroutineContext) {
            val participant =
                getJoinedParticipants().find { it.id == peerId } ?: return@runBlocking null
            val oldStageStatus = participant.stageStatus
            if (oldStageStatus == updatedStageStatus) return@runBlocking null
            participant.stageStatus = updatedStageStatus
            dispatchParticipantUpdate(peerId) {
                onStageStatusUpdated(participant)
            }
            OverallConsumerStats.StageStatusChange(oldStageStatus, participant)
        }

    /**
     * Audio changes go out as onAudioUpdate here, and video changes as onVideoUpdate in
     * refreshParticipant. Both reach only per-peer listeners.
     */
    fun notifyParticipantUpdate(participant: BaseParticipant) {
        dispatchParticipantUpdate(participant.id) {
            onAudioUpdate(participant)
        }
    }

    fun refreshParticipant(participant: BaseParticipant) {
        dispatchParticipantUpdate(participant.id) {
            onVideoUpdate(participant)
        }
    }

    override fun dispatchEvent(event: (DyteListener) -> Unit) {
        // Nothing reaches room listeners until self has joined the room; earlier events are
        // dropped, not queued. Each event that is sent is followed by onParticipantsUpdated with a
        // new participants object built from this controller, which reads waitlistController, so
        // that must be assigned too.
        if (!selfParticipant.roomJoined) return
        super.dispatchEvent(event)
        // Every event is followed by a refreshed participants snapshot
        super.dispatchEvent {
            it.onParticipantsUpdated(DyteParticipants(this, hostController, waitlistController))
        }
    }

    fun notifyParticipantsUpdated() {
        // Sends the participants snapshot without the roomJoined check that dispatchEvent applies.
        super.dispatchEvent {
            it.onParticipantsUpdated(DyteParticipants(this, hostController, waitlistController))
        }
    }

    // ── Edge ("hive") room events, in the forms the hive controller hands them ──

    /** Peers whose video the grid shows. */
    val gridPeerIds: Set<String>
        get() = selectedPeerIds

    /** The room as the media join found it: self once, then its peers join the roster, as in onSelfJoined. */
    fun setRoomState(roomState: state.RoomState) {
        // Follows the same order as onSelfJoined without the pin: self once, then each peer with
        // isJoinedPeer = false. audioMuted is set to the inverse of the peer's audioEnabled.
        if (joinedParticipants.find { it.id == selfParticipant.id } == null) joinedParticipants.add(selfParticipant)
        roomState.peers.forEach { peer ->
            addPeer(WebSocketMeetingPeerUser(id = peer.id, userId = peer.userId, name = peer.name, audioMuted = !peer.audioEnabled,
                videoEnabled = peer.videoEnabled), isJoinedPeer = false)
        }
    }

    fun setPinnedPeerId(peerId: String?) = onPinPeer(peerId)

    /**
     * Feeds the selected peers through onSelectedPeersChanged, so the currentPage check and the
     * hiveEnabled split there apply here too.
     */
    fun onSelectedPeers(selectedPeers: models.SelectedPeers) =
        onSelectedPeersChanged(WebSocketSelectedPeersModel(selectedPeers.audioPeers, selectedPeers.compulsoryPeers))

    /**
     * Diffs are applied as a manual refresh, so once their priorities are recorded a grid refresh
     * is launched.
     */
    fun onSelectedPeersDiff(diff: List<SelectedPeerDiff>) =
        updateActiveParticipantsWithPriorities(diff.map { PeerWithPriority(it.peerId, it.priority) }, true)

    /** A peer joined the media room: the broadcast carries its id and name. */
    fun onPeerJoinedBroadcast(payload: ByteArray?) {
        // A null payload or a broadcast with no participant returns early, and self's own
        // broadcast is ignored. The peer goes through addPeer with isJoinedPeer left true, so with
        // hiveEnabled its stage status is looked up. A missing userId becomes an empty string.
        val peer = media.edge.PeerJoinBroadcastResponse.ADAPTER.decode(payload ?: return).participant ?: return
        if (peer.peerId == selfParticipant.id) return
        addPeer(WebSocketMeetingPeerUser(id = peer.peerId, userId = peer.userId ?: "", name = peer.displayName))
    }

    /**
     * This overload and the ones below wrap the update in the socket model, so both event sources
     * share a single handler.
     */
    fun onPeerLeft(update: models.PeerLeftUpdate) = onPeerLeft(WebSocketPeerLeftModel(update.peerId))

    fun onPeerAudioMuted(update: models.PeerAudioUpdate) = onPeerAudioMuted(WebSocketPeerMuteModel(update.peerId))

    fun onPeerAudioUnmuted(update: models.PeerAudioUpdate) = onPeerAudioUnmuted(WebSocketPeerMuteModel(update.peerId))

    fun onPeerScreenShareEnded(participant: Participant) = onPeerScreenSharedEnded(participant)

    companion object {
        /**
         * Converts a [ChatChannelParticipant] received on the chat channel into a
         * [ChatParticipant].
         */
        private fun fromChatChannel(chatChannelParticipant: ChatChannelParticipant): ChatParticipant =
            ChatParticipant(
                chatChannelParticipant.id,
                chatChannelParticipant.name,
                chatChannelParticipant.customParticipantId,
                chatChannelParticipant.picture,
            )

        // Any status other than the three listed ones, OFF_STAGE included, maps to OFF_STAGE.
        private fun fromStageStatus(stageStatus: StageStatus): WebSocketStageStatus =
            when (stageStatus) {
                StageStatus.ON_STAGE -> WebSocketStageStatus.ON_STAGE
                StageStatus.REQUESTED_TO_JOIN_STAGE -> WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
                StageStatus.ACCEPTED_TO_JOIN_STAGE -> WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
                else -> WebSocketStageStatus.OFF_STAGE
            }
    }
}
