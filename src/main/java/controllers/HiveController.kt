/*
 * Joins a participant to a media room over a socket and keeps its consumers in step with room
 * broadcasts. The join path runs from joinRoom, which sends the join request and stops early for a
 * waitlisted peer, to joinMediaRoom, which resets transports and peer state under the mutex, and
 * then to completeJoinRoom, which builds room state, shares the mic and camera, and creates
 * consumers for producers that already exist. Connection-state events from the media manager lead
 * to a transport reconnect or to a throttled audio-only rejoin. Broadcast listeners keep
 * activePeers and consumers current, and most of them ignore events until roomJoined is set. The
 * join flags and producer lists are shared between coroutines on the single-threaded scope and
 * listener bodies that run on the socket's own thread.
 */
package controllers

import common.Outcome
import hive.HiveConsumerOptions
import hive.HiveTransport
import media.MediaManager
import listeners.RoomListener
import messageevents.BroadcastMessage as MessageEventsBroadcast
import peerevents.PeerJoinedBroadcastResponse
import producerevents.ProducerToggle
import rooms.RoomInfo
import socket.SocketProtocol
import inbound.WebSocketMeetingPeerUser
import hivemedia.ProducerType
import io.evbenor.core.network.models.IceServersWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import events.ControllerLifecycle
import observability.DyteLogger
import media.common.ProducerKind
import media.edge.GlobalPeerPinningBroadcastResponse
import media.edge.MediaPeer
import media.edge.MediaRoomTerminationBroadcastResponse
import media.edge.PeerJoinCompleteResponse
import media.edge.PeerLeaveBroadcastResponse
import media.edge.PeerProducerCloseBroadcastResponse
import media.edge.PeerProducerCreateBroadcastResponse
import media.edge.PeerProducerToggleBroadcastResponse
import media.edge.SelectedPeersDiffResponse
import media.edge.SelectedPeersResponse
import models.ParticipantFlags
import models.ParticipantPreset
import models.PeerAudioUpdate
import models.PeerLeftUpdate
import models.RoomNodeKind
import models.RoomPeer
import models.SelectedPeers
import participants.MeetingType
import participants.RoomParticipants
import participants.WaitListStatus
import room.RoomSocketHandler
import room.RoomStateSnapshot
import app.hive.HiveSocketHandler
import socket.MessageListener
import socket.SocketApi
import socket.SocketEvents
import socket.room.BroadcastMessage
import socket.room.GetRoomInfoResponse
import socket.room.JoinPeer
import socket.room.JoinRoomRequest
import socket.room.JoinRoomResponse
import state.RoomState
import utils.JsonUtils
import webrtc.MediaKind
import webrtc.RtpTransceiverDirection

/**
 * Implements RoomJoiner and ControllerLifecycle over a media manager and two socket handlers; most
 * lifecycle hooks here only forward to the ControllerLifecycle defaults.
 */
class HiveController(
    controllerContainer: ControllerContainer,
    private val socketHandler: HiveSocketHandler,
    private val json: Json,
    private val socketService: SocketApi,
    private val roomSocketHandler: RoomSocketHandler
) : BaseController(controllerContainer), RoomJoiner, ControllerLifecycle {


    /**
     * The producer create, toggle and close listeners look peers up in data.joined; until this is
     * assigned, those reads throw, and each listener's catch only logs the error.
     */
    lateinit var data: RoomParticipants


    private val logger = DyteLogger

    /**
     * The cast to MediaManager runs on first use, so a mediaHandler of another type fails at that
     * first call rather than at construction.
     */
    private val mediaControllerLazy = lazy { controllerContainer.mediaHandler as MediaManager }

    private val mediaController: MediaManager by mediaControllerLazy

    private val maxRejoinCount = 6
    private var consumerIds = mutableSetOf<String>()
    /**
     * Holds every remote producer seen through the join response or a create broadcast, whether or
     * not it is consumed yet; activatePeer and deactivatePeer find a peer's producers here, toggle
     * broadcasts update paused, and close broadcasts remove entries.
     */
    private var activePeers = mutableListOf<PeerProducerMeta>()
    /**
     * All coroutines launched on scope run one at a time, on a shared pool. Listener
     * bodies that are not launched run on the caller's thread instead.
     */
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    /**
     * Serialises joinMediaRoom and reconnectTransport, so a transport rebuild cannot interleave
     * with a join that is tearing down and setting up transports.
     */
    private val mutex = Mutex()
    /**
     * Set by completeJoinRoom and cleared by onPause; while false, almost every broadcast listener
     * drops its event.
     */
    private var roomJoined = false
    /**
     * True from the start of a join or rejoin until completeJoinRoom ends or a join fails; while
     * it is true, non-forced rejoin events are refused.
     */
    private var joining = false
    /**
     * Holds only the first callback given to joinRoom until a join completes and runs it once on
     * the main scope; a later call cannot replace a pending one.
     */
    private var onJoinSuccess: (() -> Unit)? = null
    private var onJoinFailure: (() -> Unit)? = null
    /**
     * Set once a join completes and not cleared in the code shown, so a termination broadcast
     * still triggers a rejoin after onPause has cleared roomJoined.
     */
    private var meetingReady = false
    /**
     * Raised for each accepted rejoin event. With the limit check of "greater than 3", events pass
     * at counts 0, 1, 2 and 3, so four non-forced rejoins go through and the fifth is refused.
     */
    private var rejoinCount = 0
    /**
     * Time of the last rejoin that got past the throttle; null means none has yet, so the first
     * rejoin is never throttled.
     */
    private var lastRejoinTime: Instant? = null

    /**
     * Read on each access, so comparisons always use the peer id metaController holds at that
     * moment.
     */
    private val selfPeerId: String
        get() = controllerContainer.metaController.peerId

    /**
     * Starts collecting connection events on the scope, then binds the broadcast listeners; the
     * launch returns at once, so the listeners may be bound before collection begins.
     */
    override fun init() {
        scope.launch {
            handleHiveInternalEvents()
        }
        subscribeToRoomState()
        registerBroadcastListeners()
    }

    /**
     * launchIn starts the collection as its own job on the scope. Because a handler can suspend,
     * for example while waiting for the mutex, other coroutines on the scope can run between
     * events.
     */
    private suspend fun handleHiveInternalEvents() {
        mediaController.getConnectionStates().onEach { event ->
            when (event.name) {
                "reconnect_transport" -> {
                    val transport = event.payload as HiveTransport
                    try {
                        // Waits for any join holding the mutex to finish its transport setup. A
                        // failure is logged and not rethrown, so the collection keeps going.
                        mutex.withLock {
                            reconnectTransport(transport)
                        }
                        logger.info("HiveController: Transport reconnected ${transport.id}")
                    } catch (e: Exception) {
                        logger.info("HiveController: Error on reconnecting transports: $e")
                    }
                }
                "rejoin" -> {
                    // A null payload counts as non-forced. A forced rejoin skips both the count
                    // limit and the join-in-progress check.
                    val force = (event.payload as Boolean?) ?: false
                    if (rejoinCount > 3 && !force) {
                        DyteLogger.warn("HiveController: cannot rejoin more already rejoined 3 times")
                        return@onEach
                    }
                    if (joining && !force) {
                        DyteLogger.warn("HiveController: room joining in progress, cannot start rejoining")
                        return@onEach
                    }
                    // The count rises before reJoinRoom applies its five-second throttle, so an
                    // event that the throttle drops still counts toward the limit.
                    rejoinCount += 1
                    DyteLogger.logEvent(
                        "HiveController: rejoining the room because transports are failing or media hub is closed",
                        mapOf("rejoinCount" to rejoinCount.toString(), "force" to force.toString())
                    )
                    reJoinRoom()
                }
            }
        }.launchIn(scope)
    }

    /**
     * Always records the producer in activePeers, but consumes it at once only if it is audio, a
     * screen share, or belongs to a peer now in the grid. Other camera producers wait until
     * activatePeer consumes them. The consumer is created in a launched coroutine, so it does not
     * exist yet when this returns.
     */
    private fun createConsumer(producerMeta: PeerProducerMeta) {
        activePeers.add(producerMeta)
        if (producerMeta.kind == "audio" || producerMeta.screenShare ||
            controllerContainer.roomController.gridPeerIds.contains(producerMeta.peerId)
        ) {
            logger.info("HiveDebug: handling new consumer")
            scope.launch {
                val paused = producerMeta.paused
                val producerId = producerMeta.producerId
                val kind = if (producerMeta.kind == "audio") MediaKind.Audio else MediaKind.Video
                val peerId = producerMeta.peerId
                val appData = mapOf("screenShare" to producerMeta.screenShare)
                mediaController.handleNewConsumer(HiveConsumerOptions(null, producerId, peerId, kind, paused, appData))
            }
        }
    }

    /**
     * Self's stage status comes from the snapshot by self's userId and falls back to OFF_STAGE
     * when the snapshot is null. Each joined participant is mapped through buildParticipantState
     * against the same snapshot.
     */
    private fun buildRoomState(joinResponse: PeerJoinCompleteResponse, stageState: RoomStateSnapshot?): RoomState {
        val stageStatus = stageState?.let {
            resolveStageState(it, controllerContainer.selfController.selfParticipant.userId)
        } ?: RoomNodeKind.OFF_STAGE
        val peers = joinResponse.participants.map { buildParticipantState(it, stageState) }
        return RoomState(peers = peers, stageStatus = stageStatus)
    }

    /**
     * Replaces both collections with new empty ones, so a new join or rejoin rebuilds known
     * producers only from its own join response and later broadcasts.
     */
    private fun resetPeerState() {
        activePeers = mutableListOf()
        consumerIds = mutableSetOf()
    }

    /**
     * Does nothing unless self can enable audio. Tracks are refreshed before joinRoom, so
     * completeJoinRoom shares the refreshed mic and camera tracks.
     */
    override fun connectMedia() {
        if (controllerContainer.selfController.canEnableAudio) {
            scope.launch {
                controllerContainer.mediaHandler.refreshTracks()
                joinRoom()
            }
        }
    }

    /**
     * The join request goes through socketService, and the media join through socketHandler under
     * the mutex. Any exception before the media join, including a null socket response, ends in a
     * JoinFailed event; failures after that are reported by joinMediaRoom or completeJoinRoom.
     */
    override suspend fun joinRoom(ready: (() -> Unit)?, kickedByAdmin: (() -> Unit)?) {
        if (onJoinSuccess == null) {
            onJoinSuccess = ready
        }
        if (onJoinFailure == null) {
            onJoinFailure = kickedByAdmin
        }
        val peerId = controllerContainer.metaController.peerId
        val displayName = controllerContainer.selfController.selfParticipant.name
        val userId = controllerContainer.selfController.selfParticipant.userId
        try {
            controllerContainer.metaController.setRoomUuid("")
            val request = JoinRoomRequest(
                JoinPeer(peerId, userId, displayName),
                controllerContainer.metaController.getRoomName()
            )
            val response = socketService.requestResponse(
                SocketEvents.RoomEvent.JOIN_ROOM.id,
                JoinRoomRequest.ADAPTER.encode(request)
            )
            if (response == null) {
                logger.logError("HiveController::joinRoom::socket response is null")
                throw Exception("Failed to join room")
            }
            val joinedPeer = JoinRoomResponse.ADAPTER.decode(response).peer
            // A response without a peer is treated as not waitlisted.
            val waitlisted = joinedPeer?.waitlisted ?: false
            // A waitlisted peer returns before any media join, and the stored success callback
            // stays pending for a later join.
            if (waitlisted) {
                logger.info("HiveController::joinRoom::self is waitlisted")
                controllerContainer.selfController.selfParticipant.waitListStatus = WaitListStatus.WAITING
                controllerContainer.selfController.emitEvent {
                    it.onWaitlistStatusChanged(WaitListStatus.WAITING)
                }
                return
            }
            // Failing to load the start timestamp is only logged; the join still goes on to the
            // media room.
            val result = loadMeetingStartedTimestamp()
            if (result is Outcome.Failure) {
                DyteLogger.error(
                    "HiveController::joinRoom::failed to load meeting started timestamp",
                    result.error as Throwable
                )
            }
            mutex.withLock {
                joinMediaRoom()
            }
        } catch (e: Exception) {
            logger.error("HiveController::joinRoom", e)
            controllerContainer.eventController.triggerEvent(MeetingRoomEvent.JoinFailed(e))
        }
    }

    /**
     * Clears old transports and peer state before joining, so no consumer or producer record from
     * an earlier session survives. Rejoins pass audioOnly as true. On failure, joining is reset
     * and JoinFailed is raised, while completeJoinRoom handles its own failures.
     */
    private suspend fun joinMediaRoom(audioOnly: Boolean = false) {
        mediaController.cleanupTransport()
        resetPeerState()
        joining = true
        DyteLogger.info("HiveController: Join room started")
        controllerContainer.eventController.triggerEvent(MeetingRoomEvent.Joining)
        try {
            socketHandler.joinRoom(
                controllerContainer.metaController.getRoomName(),
                controllerContainer.metaController.peerId,
                audioOnly
            )
            // Transports must exist before completeJoinRoom, because sharing the mic and camera
            // and creating consumers both need them.
            mediaController.setupTransports(null)
            completeJoinRoom()
        } catch (e: Exception) {
            logger.logError("HiveController: Error on sending join room request: $e")
            joining = false
            controllerContainer.eventController.triggerEvent(MeetingRoomEvent.JoinFailed(e))
        }
    }

    private suspend fun completeJoinRoom() {
        try {
            // A failed stage-state request does not stop the join; with a null snapshot every
            // participant, self included, becomes OFF_STAGE.
            val snapshot = try {
                roomSocketHandler.getRoomStageState() as RoomStateSnapshot?
            } catch (e: Exception) {
                logger.warn("HiveController::completeJoinRoom::getRoomStageState failed -> ${e.message}")
                null
            }

            // A null completion response throws here, and the outer catch turns that into
            // JoinFailed and the failure callback.
            val joinResponse = socketHandler.completeJoinRoom()!!

            val roomState = buildRoomState(joinResponse, snapshot)
            controllerContainer.roomController.setRoomState(roomState)

            // Only the first pinned peer id is used; no pinned ids gives null, which clears any
            // pin.
            controllerContainer.roomController.setPinnedPeerId(joinResponse.roomInfo?.pinnedPeerIds?.firstOrNull())
            controllerContainer.roomNodeController.emitEvent { it.onRoomJoined(roomState) }
            // Listeners start taking broadcasts only from here on; broadcasts that arrive earlier
            // in the join are dropped by their roomJoined checks.
            joining = false
            roomJoined = true
            meetingReady = true
            val permissions = controllerContainer.metaController.permissions
            // audio
            if (controllerContainer.selfController.audioPermissionGranted() &&
                permissions.canProduceAudio(controllerContainer.selfController.selfParticipant.type) &&
                controllerContainer.selfController.selfParticipant.micEnabledOnJoin
            ) {
                DyteLogger.info("HiveController: shareMic completeJoinRoom")
                mediaController.shareMic(controllerContainer.platformUtilsProvider.mediaUtils.audioTrack)
            }
            // video
            if (controllerContainer.selfController.videoPermissionGranted() &&
                controllerContainer.selfController.selfParticipant.videoEnabled &&
                permissions.canProduceVideo(controllerContainer.selfController.selfParticipant.type) &&
                controllerContainer.selfController.selfParticipant.stageStatus == StageStatus.ON_STAGE
            ) {
                DyteLogger.info("HiveController: shareCam completeJoinRoom")
                mediaController.shareCam(controllerContainer.platformUtilsProvider.mediaUtils.videoTrack)
            }
            val selfTracks = mediaController.getTracks()
            // The second element of the pair the media manager returns is stored as self's video
            // track.
            controllerContainer.selfController.selfParticipant.videoTrack = selfTracks.second
            controllerContainer.selfController.setRoomJoined(true)
            // A response without selected peers gives an empty audio list and a null compulsory
            // list.
            controllerContainer.roomController.onSelectedPeers(
                SelectedPeers(
                    joinResponse.selectedPeers?.audioPeers ?: emptyList(),
                    joinResponse.selectedPeers?.compulsoryPeers
                )
            )
            if (controllerContainer.metaController.getMeetingType() == MeetingType.LIVESTREAM) {
                controllerContainer.liveStreamController?.refresh()
            }
            controllerContainer.eventController.triggerEvent(
                MeetingRoomEvent.Joined(controllerContainer.selfController.selfParticipant)
            )
            // Producers already live at join time go through createConsumer too, so the grid
            // filter applies and peers outside the grid are recorded but not consumed.
            for (peer in joinResponse.participants) {
                for (producerState in peer.producerStates) {
                    createConsumer(
                        PeerProducerMeta(
                            producerState.producerId,
                            if (producerState.kind == ProducerKind.AUDIO) "audio" else "video",
                            producerState.paused,
                            producerState.screenShare,
                            peer.peerId
                        )
                    )
                }
            }
            controllerContainer.roomController.refreshGridParticipants()
            controllerContainer.chatController?.onRoomJoined()
            controllerContainer.pollsController?.onRoomJoined()
            logger.info("HiveController: Join room completed")
            // Each callback runs at most once, on a new main scope, and is cleared so a later
            // rejoin does not run it again.
            val onSuccess = onJoinSuccess
            if (onSuccess != null) {
                MainScope().launch { onSuccess() }
                onJoinSuccess = null
            }
        } catch (e: Exception) {
            DyteLogger.error("HiveController: join room failed", e)
            joining = false
            controllerContainer.eventController.triggerEvent(MeetingRoomEvent.JoinFailed(e))
            val onFailure = onJoinFailure
            if (onFailure != null) {
                MainScope().launch { onFailure() }
                onJoinFailure = null
            }
        }
    }

    /**
     * Fetches room info and stores the creation time as an ISO string. createdAt is scaled from
     * seconds to milliseconds; a whole-second instant prints with no fraction, so replacing "Z"
     * with ".000Z" gives a fixed millisecond field. A null response or a null room becomes a
     * Failure rather than an exception.
     */
    private suspend fun loadMeetingStartedTimestamp(): Outcome<Unit, Exception> {
        try {
            val response = socketService.requestResponse(SocketEvents.RoomEvent.GET_ROOM_INFO.id, null)
                ?: throw Exception("GET_ROOM_INFO response is null")
            val room = GetRoomInfoResponse.ADAPTER.decode(response).room
                ?: throw Exception("GET_ROOM_INFO room field is null")
            val startedAtMillis = room.createdAt * 1000
            val startedAt = Instant.fromEpochMilliseconds(startedAtMillis).toString().replace("Z", ".000Z")
            controllerContainer.metaController.setTimestamp(startedAt)
            return Outcome.Success(Unit)
        } catch (e: Exception) {
            return Outcome.Failure(e)
        }
    }

    /**
     * Throttles rejoins to one every 5000 ms. For example, an event 3000 ms after the last rejoin
     * returns here, and one 6000 ms after it goes ahead. joining is set before waiting for the
     * mutex, so a second non-forced rejoin event is refused while this one waits.
     */
    private suspend fun reJoinRoom() {
        val now = Clock.System.now()
        val lastRejoin = lastRejoinTime
        // Rejoins are throttled to one every 5 seconds
        if (lastRejoin != null && (now - lastRejoin).inWholeMilliseconds < 5000L) return
        joining = true
        resetPeerState()
        lastRejoinTime = now
        mutex.withLock {
            joinMediaRoom(true)
        }
    }

    /**
     * Shares the mic and camera from the current tracks in a launched coroutine. Unlike the join
     * path, the camera does not require ON_STAGE. Each track is enabled before it is shared, and
     * only the mic path updates self's audio state and raises its event.
     */
    override fun createProducers() {
        val permissions = controllerContainer.metaController.permissions
        scope.launch {
            if (controllerContainer.selfController.audioPermissionGranted() &&
                permissions.canProduceAudio(controllerContainer.selfController.selfParticipant.type) &&
                controllerContainer.selfController.selfParticipant.micEnabledOnJoin
            ) {
                DyteLogger.info("HiveController: shareMic")
                val audioTrack = controllerContainer.platformUtilsProvider.mediaUtils.audioTrack!!
                audioTrack.setEnabled(true)
                mediaController.shareMic(audioTrack)
                // Self's microphone is on now, as its own unmute would tell (its mute then pauses this producer).
                controllerContainer.selfController.selfParticipant.audioEnabled = true
                controllerContainer.selfController.dispatchEvent { it.onAudioStateChanged(true) }
            }
            if (controllerContainer.selfController.videoPermissionGranted() &&
                controllerContainer.selfController.selfParticipant.videoEnabled &&
                permissions.canProduceVideo(controllerContainer.selfController.selfParticipant.type)
            ) {
                DyteLogger.info("HiveController: shareCam")
                val videoTrack = controllerContainer.platformUtilsProvider.mediaUtils.videoTrack!!
                videoTrack.setEnabled(true)
                mediaController.shareCam(videoTrack)
            }
        }
    }

    /**
     * Runs the ControllerLifecycle default first, then cleans up producers on the scope with the
     * "leave_stage" tag.
     */
    override fun closeProducers() {
        super<ControllerLifecycle>.closeProducers()
        scope.launch {
            mediaController.cleanupProducers("leave_stage")
        }
    }

    // The stage's own media: a webinar's stage sends and stops this peer's producers; a livestream's joins and leaves the media.
    override fun onStageJoined() {
        // A viewer joined without local tracks; the stage now lets him send.
        controllerContainer.platformUtilsProvider.mediaUtils.run {
            // Tracks are created only when missing, because createProducers dereferences both with
            // a non-null assertion.
            if (audioTrack == null) createAudioTrack()
            if (videoTrack == null) createVideoTrack()
        }
        createProducers()
    }
    /**
     * Stage and livestream hooks map onto the producer and media methods: stopping the stage
     * closes producers, joining a livestream connects media, and a stage change disconnects media.
     */
    override fun onStageStopped() = closeProducers()
    override fun onLivestreamJoined() = connectMedia()
    override fun onStageChanged() = disconnectMedia()

    /**
     * Guarded by canEnableAudio like connectMedia. The peer state is reset and release runs on the
     * calling thread right away, while producer, consumer and transport cleanup runs later on the
     * scope, so release can come before that cleanup.
     */
    override fun disconnectMedia() {
        if (controllerContainer.selfController.canEnableAudio) {
            resetPeerState()
            scope.launch {
                controllerContainer.mediaHandler.cleanupProducers(null)
                controllerContainer.mediaHandler.cleanupConsumersAll()
                controllerContainer.mediaHandler.cleanupTransport()
            }
            controllerContainer.platformUtilsProvider.mediaUtils.release()
        }
    }

    /**
     * Rebuilds one failed transport, passed as roomId. It returns only when a join is in progress
     * and none has completed; otherwise it fetches ICE servers and closes the old transport. A
     * send transport is replaced and its video, screen-share and mic producers are rebuilt, with
     * the mic muted again if self's audio is off. Any other direction cleans up consumers, opens a
     * new receive transport and refreshes the grid to consume again.
     */
    suspend fun reconnectTransport(roomId: HiveTransport) {
        if (!roomJoined && joining) return
        val connector = controllerContainer.apiClient.getICEServers()
        val iceServers = connector.iceServers
        roomId.close()
        if (roomId.direction == RtpTransceiverDirection.SendOnly) {
            mediaController.createWebRtcTransportProd(null, iceServers)
            logger.info("HiveUtils: Transport connected now need to start creating producers")
            val videoTrack = if (controllerContainer.selfController.selfParticipant.videoEnabled) {
                controllerContainer.platformUtilsProvider.mediaUtils.videoTrack
            } else {
                null
            }
            val screenShareTrack = if (controllerContainer.selfController.selfParticipant.screenShareTrack != null) {
                controllerContainer.selfController.selfParticipant.screenShareTrack as webrtc.MediaStreamTrack?
            } else {
                null
            }
            // The camera track is passed only when self's video is enabled, and the screen-share
            // track only when one exists.
            mediaController.resetVideoProducers(videoTrack, screenShareTrack)
            // The mic producer is removed before shareMic creates it on the new transport.
            mediaController.removeProducer(ProducerType.MIC.toString(), false)
            mediaController.shareMic(controllerContainer.platformUtilsProvider.mediaUtils.audioTrack)
            if (!controllerContainer.selfController.selfParticipant.audioEnabled) {
                mediaController.muteSelfAudio()
            }
            return
        }
        mediaController.cleanupConsumers(null)
        mediaController.createWebRtcTransportRecv(null, iceServers)
        consumerIds = mutableSetOf()
        controllerContainer.roomController.refreshGridParticipants(true)
    }

    /**
     * Registers a listener that overrides nothing, so only RoomNodeListener's default behaviour
     * runs.
     */
    private fun subscribeToRoomState() {
        controllerContainer.roomNodeController.addListener(object : RoomNodeListener {})
    }

    /**
     * Runs the ControllerLifecycle default, then starts a join on the scope.
     */
    override fun connectToRoomNode() {
        super<ControllerLifecycle>.connectToRoomNode()
        scope.launch {
            joinRoom()
        }
    }

    /**
     * Only roomJoined is cleared: broadcasts are ignored until the next completed join, while
     * meetingReady still lets a termination broadcast trigger a rejoin.
     */
    override fun onPause() {
        roomJoined = false
    }

    override fun onDestroy() {
        super<ControllerLifecycle>.onDestroy()
    }

    override fun onRoomStateChanged(state: RoomState) {
        super<ControllerLifecycle>.onRoomStateChanged(state)
    }

    /**
     * Builds ten listeners and binds them to socketHandler in the order given. Bodies that do not
     * launch run on the socket's calling thread. Most decode the payload with a generated ADAPTER,
     * drop events before the join and log any exception, including one from a null payload's
     * non-null assertion.
     */
    private fun registerBroadcastListeners() {
        val peerJoinedListener = object : MessageListener {
            override fun onMessage(event: Int, messageId: String?, payload: ByteArray?) {
                // Not gated by roomJoined; the raw payload goes to roomController on the scope.
                scope.launch {
                    controllerContainer.roomController.onPeerJoinedBroadcast(payload)
                }
            }
        }
        val producerCreateListener = object : MessageListener {
            override fun onMessage(event: Int, messageId: String?, payload: ByteArray?) {
                // Producers that already exist at join time come from the join response instead,
                // so nothing is lost by dropping these early events.
                if (!roomJoined) return
                try {
                    val broadcast = PeerProducerCreateBroadcastResponse.ADAPTER.decode(payload!!)
                    if (broadcast.participantId == selfPeerId) return
                    val producerState = broadcast.producerState
                    logger.info(
                        "HiveController: Producer created broadcast: " + broadcast.participantId +
                            "Producer id: " + producerState?.producerId
                    )
                    val peer = data.joined.firstOrNull { it.id == broadcast.participantId }
                    // An unknown peer is only logged; the consumer is still created.
                    if (peer == null) {
                        logger.info("Peer not found for producer " + producerState?.producerId + " ")
                    }
                    // A broadcast without a producer state throws here, and the catch logs it.
                    producerState!!
                    val producerMeta = PeerProducerMeta(
                        producerState.producerId,
                        if (producerState.kind == ProducerKind.AUDIO) "audio" else "video",
                        producerState.paused,
                        producerState.screenShare,
                        broadcast.participantId
                    )
                    logger.info("HiveDebug: Producer meta " + producerMeta.kind)
                    createConsumer(producerMeta)
                } catch (e: Exception) {
                    logger.info("HiveController: Error in peer producer create broadcast")
                }
            }
        }
        val producerToggleListener = object : MessageListener {
            override fun onMessage(event: Int, messageId: String?, payload: ByteArray?) {
                if (!roomJoined) return
                try {
                    val broadcast = PeerProducerToggleBroadcastResponse.ADAPTER.decode(payload!!)
                    val producerState = broadcast.producerState
                    val kind = if (producerState?.kind == ProducerKind.AUDIO) MediaKind.Audio else MediaKind.Video
                    // When self's producer is paused by the room, the matching local media is
                    // disabled if it is still on, and handling stops. A toggle that resumes self's
                    // producer falls through to the general path below.
                    if (broadcast.participantId == selfPeerId) {
                        if (producerState!!.paused) {
                            if (kind == MediaKind.Audio &&
                                controllerContainer.selfController.selfParticipant.audioEnabled
                            ) {
                                scope.launch {
                                    controllerContainer.selfController.disableAudio()
                                }
                            } else if (kind == MediaKind.Video &&
                                controllerContainer.selfController.selfParticipant.videoEnabled
                            ) {
                                scope.launch {
                                    controllerContainer.selfController.disableVideo()
                                }
                            }
                            return
                        }
                    }
                    logger.info(
                        "HiveController: Producer toggle broadcast: " + broadcast.participantId +
                            " producer id: " + producerState?.producerId
                    )
                    // A toggle for a peer not in data.joined is dropped whole, including the
                    // consumer sync below.
                    val peer = data.joined.firstOrNull { it.id == broadcast.participantId } ?: return
                    producerState!!
                    if (producerState.kind == ProducerKind.AUDIO) {
                        if (producerState.paused) {
                            controllerContainer.roomController.onPeerAudioMuted(PeerAudioUpdate(peer.id))
                        } else {
                            controllerContainer.roomController.onPeerAudioUnmuted(PeerAudioUpdate(peer.id))
                        }
                    }
                    // The stored paused flag is updated so a later activatePeer does not resume a
                    // consumer whose producer is paused.
                    activePeers.firstOrNull { it.producerId == producerState.producerId }?.paused = producerState.paused
                    val matchingConsumers = mediaController.getConsumers().values.filter {
                        it.producerId == producerState.producerId && it.kind == kind
                    }
                    for (consumer in matchingConsumers) {
                        // Only consumers whose paused state differs from the producer are changed.
                        // The change runs on a new Default scope rather than the controller's
                        // single-threaded scope.
                        if (consumer.paused != producerState.paused) {
                            logger.info("HiveController: Consumer state is mismatched for \$")
                            CoroutineScope(Dispatchers.Default).launch {
                                if (producerState.paused) {
                                    mediaController.handlePauseConsumer(consumer.id)
                                } else {
                                    mediaController.handleResumeConsumer(consumer.id)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    logger.info("HiveController: Error in producer toggle broadcast handler")
                }
            }
        }
        val selectedPeersListener = object : MessageListener {
            override fun onMessage(event: Int, messageId: String?, payload: ByteArray?) {
                if (!roomJoined) return
                try {
                    val selectedPeers = SelectedPeersResponse.ADAPTER.decode(payload!!)
                    val audioPeers = selectedPeers.audioPeers
                    val compulsoryPeers = selectedPeers.compulsoryPeers
                    logger.info("HiveController: Selected peers: $audioPeers $compulsoryPeers")
                    controllerContainer.roomController.onSelectedPeers(
                        SelectedPeers(selectedPeers.audioPeers, selectedPeers.compulsoryPeers)
                    )
                } catch (e: Exception) {
                    logger.info("HiveController: Error in selected peer $e")
                }
            }
        }
        val selectedPeersDiffListener = object : MessageListener {
            override fun onMessage(event: Int, messageId: String?, payload: ByteArray?) {
                if (!roomJoined) return
                try {
                    // Each entry keeps only its peer id and priority for roomController.
                    val entries = SelectedPeersDiffResponse.ADAPTER.decode(payload!!).entries
                    val diff = entries.map { SelectedPeerDiff(it.peer_id, it.priority) }
                    controllerContainer.roomController.onSelectedPeersDiff(diff)
                } catch (e: Exception) {
                    logger.info("HiveController: Error in selected peer diff $e")
                }
            }
        }
        val peerLeaveListener = object : MessageListener {
            override fun onMessage(event: Int, messageId: String?, payload: ByteArray?) {
                logger.info("HiveController::onPeerLeaveBroadcast")
                // The log above runs for every broadcast; the roomJoined check comes after it.
                if (!roomJoined) return
                try {
                    val peerId = PeerLeaveBroadcastResponse.ADAPTER.decode(payload!!).participantId
                    if (peerId == selfPeerId) return
                    logger.info("HiveController: Peer left broadcast: $peerId")
                    // Blocks the socket thread until the peer's consumers are cleaned up, so
                    // roomController hears of the departure only after its media is released.
                    runBlocking {
                        mediaController.cleanupConsumers(peerId)
                    }
                    controllerContainer.roomController.onPeerLeft(PeerLeftUpdate(peerId))
                } catch (e: Exception) {
                    logger.info("HiveController: Error in peer left broadcast $e")
                }
            }
        }
        val producerCloseListener = object : MessageListener {
            override fun onMessage(event: Int, messageId: String?, payload: ByteArray?) {
                if (!roomJoined) return
                try {
                    val broadcast = PeerProducerCloseBroadcastResponse.ADAPTER.decode(payload!!)
                    if (broadcast.participantId == selfPeerId) return
                    val producerState = broadcast.producerState
                    logger.info("HiveController: Producer closed broadcast " + broadcast.participantId)
                    // If activePeers is empty, the filter never evaluates producerState, and a
                    // null producerState throws on the next line instead; either way the catch
                    // logs it.
                    activePeers = activePeers.filter {
                        it.producerId != producerState!!.producerId
                    }.toMutableList()
                    val producerId = producerState!!.producerId
                    // getPeerIds maps producer ids to consumer ids, the same lookup activatePeer
                    // and deactivatePeer use.
                    val consumerId = mediaController.getPeerIds()[producerId]
                    if (consumerId == null) {
                        logger.info("HiveController: No consumer found for producer: $producerId")
                    }
                    logger.info("HiveController: Closing consumer $consumerId for $producerId")
                    runBlocking {
                        if (consumerId != null) {
                            mediaController.closeConsumer(consumerId, null)
                        }
                    }
                    // A screen-share end is reported only for peers present in data.joined.
                    if (producerState.screenShare) {
                        if (data.joined.firstOrNull { it.id == broadcast.participantId } != null) {
                            val peer = data.joined.firstOrNull { it.id == broadcast.participantId }
                            if (peer != null) {
                                controllerContainer.roomController.onPeerScreenShareEnded(peer)
                            }
                        }
                    }
                    logger.info("HiveController: Closed consumer $consumerId")
                    // The producer's mapping is removed even when no consumer was found for it.
                    mediaController.getPeerIds().remove(producerId)
                } catch (e: Exception) {
                    logger.info("HiveController: Error on Producer close broadcast $e")
                }
            }
        }
        val peerPinListener = object : MessageListener {
            override fun onMessage(event: Int, messageId: String?, payload: ByteArray?) {
                if (!roomJoined) return
                try {
                    // A broadcast without a payload clears the global pin.
                    if (payload != null) {
                        val peerId = GlobalPeerPinningBroadcastResponse.ADAPTER.decode(payload).participantId
                        logger.info("HiveController: Pinning peerId: $peerId")
                        controllerContainer.roomController.setPinnedPeerId(peerId)
                    } else {
                        controllerContainer.roomController.setPinnedPeerId(null)
                    }
                } catch (e: Exception) {
                    logger.info("HiveController: Error on global peer pin broadcast $e")
                }
            }
        }
        // Not gated by roomJoined. Only primitive JSON values are passed on; nested objects and
        // arrays are skipped, and so are values that convert to null. For example,
        // {"a":1,"b":{"c":2}} becomes a map holding only a.
        val broadcastMessageListener = object : MessageListener {
            override fun onMessage(event: Int, messageId: String?, payload: ByteArray?) {
                if (payload != null) {
                    try {
                        val message = BroadcastMessage.ADAPTER.decode(payload)
                        val fields = JsonUtils.parse(json, message.payload).jsonObject
                        val values = HashMap<String, Any>()
                        for ((key, value) in fields) {
                            val primitive = value as? JsonPrimitive ?: continue
                            val converted = JsonUtils.primitiveValue(primitive) ?: continue
                            values[key] = converted
                        }
                        controllerContainer.selfController.emitEvent {
                            it.onBroadcastMessage(message.type, values)
                        }
                    } catch (e: Exception) {
                        logger.logError("HiveController: Error in broadcast message $e")
                    }
                }
            }
        }
        val mediaRoomTerminationListener = object : MessageListener {
            override fun onMessage(event: Int, messageId: String?, payload: ByteArray?) {
                // Goes on when either roomJoined or meetingReady is true. The rejoin is subject to
                // the five-second throttle but bypasses the connection-event count limit.
                if (!roomJoined && !meetingReady) return
                try {
                    val reason = MediaRoomTerminationBroadcastResponse.ADAPTER.decode(payload!!).reason
                    logger.info("HiveController: media hub terminated with reason: $reason")
                    scope.launch {
                        reJoinRoom()
                    }
                } catch (e: Exception) {
                    logger.info(
                        "HiveController: failed to handle MediaRoomTerminationBroadcastResponse: " + e.message
                    )
                }
            }
        }
        socketHandler.bindBroadcastHandlers(
            peerJoinedListener,
            producerCreateListener,
            producerToggleListener,
            selectedPeersListener,
            selectedPeersDiffListener,
            peerLeaveListener,
            producerCloseListener,
            peerPinListener,
            broadcastMessageListener,
            mediaRoomTerminationListener
        )
    }

    /**
     * Makes a peer's producers flow. With no recorded producers it returns; when forced, or when
     * any producer lacks a consumer, it asks the media manager to consume the whole peer.
     * Otherwise it resumes only consumers that are paused while their producer is live. For
     * example, audio with a running consumer and live video with a paused consumer resumes just
     * the video consumer.
     */
    suspend fun activatePeer(peerId: String, force: Boolean? = false) {
        logger.info("HiveDebug: in activate peer")
        val peerProducers = activePeers.filter { it.peerId == peerId }
        if (peerProducers.isEmpty()) {
            logger.info("HiveUtils: activatePeer $peerId: Not an active peer")
            return
        }
        if (force == true) {
            mediaController.consumePeer(peerId)
            return
        }
        val pausedConsumerIds = ArrayList<String>()
        // all stops at the first producer without a consumer mapping, so pausedConsumerIds may be
        // partial, but it is discarded in that case.
        val allConsumersExist = peerProducers.all { producer ->
            val consumerId = mediaController.getPeerIds()[producer.producerId]
                ?: return@all false
            val consumer = mediaController.getConsumers()[consumerId]
            // A mapping whose consumer is gone still counts as existing, and nothing is resumed
            // for it.
            if (consumer != null && !producer.paused && consumer.paused) {
                pausedConsumerIds.add(consumerId)
            }
            true
        }
        if (!allConsumersExist) {
            mediaController.consumePeer(peerId)
            return
        }
        for (consumerId in pausedConsumerIds) {
            mediaController.handleResumeConsumer(consumerId)
        }
    }

    /** Consumes a peer the grid shows. */
    suspend fun consumePeer(peerId: String) = activatePeer(peerId)

    /** Stops a peer's video when the grid no longer shows it. */
    suspend fun closeConsumers(peerId: String) = deactivatePeer(peerId)

    /**
     * Only the audio permission is checked.
     */
    override suspend fun hasMediaPermission(): Boolean = controllerContainer.selfController.audioPermissionGranted()

    override suspend fun removePeer(peerId: String) = mediaController.getSocketHandler().kickPeer(peerId)

    override suspend fun removeAllPeers() = mediaController.getSocketHandler().kickAll()

    /**
     * True when any consumer exists for the peer, paused or not.
     */
    override suspend fun isPeerActive(peerId: String): Boolean = mediaController.getConsumers().values.any { it.peerId == peerId }

    /**
     * Pauses the consumers of the peer's camera producers so a peer that leaves the grid stops
     * receiving video; the producers stay in activePeers for a later activatePeer.
     */
    suspend fun deactivatePeer(peerId: String) {
        val peerProducers = activePeers.filter { it.peerId == peerId }
        logger.info("HiveUtils: deactivatePeer $peerId")
        for (producer in peerProducers) {
            // Audio and screen-share producers are skipped. The loop ends at the first producer
            // without a consumer. Producers after it are left as they are.
            if (producer.kind == "audio" || (producer.kind == "video" && producer.screenShare)) {
                logger.info("HiveUtils: We don't want to pause audio or screenshare")
                continue
            }
            val consumerId = mediaController.getPeerIds()[producer.producerId]
            if (consumerId != null) {
                mediaController.handlePauseConsumer(consumerId)
                consumerIds.remove(peerId)
            } else {
                logger.info("HiveUtils: Consumer not found in deactivate producers ${producer.producerId}")
                break
            }
        }
    }

    companion object {

        /**
         * Checks are in order of precedence: a user listed both on stage and as having requested
         * to join resolves to ON_STAGE.
         */
        private fun resolveStageState(stageState: RoomStateSnapshot, userId: String): RoomNodeKind =
            if (stageState.onStage.contains(userId)) RoomNodeKind.ON_STAGE
            else if (stageState.acceptedToJoinStage.contains(userId)) RoomNodeKind.ACCEPTED_TO_JOIN_STAGE
            else if (stageState.requestedToJoinStage.contains(userId)) RoomNodeKind.REQUESTED_TO_JOIN_STAGE
            else RoomNodeKind.OFF_STAGE

        /**
         * Remote peers start with audio and video off and a fixed non-recorder flag. A missing
         * userId yields OFF_STAGE and an empty userId.
         */
        private fun buildParticipantState(peer: MediaPeer, stageState: RoomStateSnapshot?): RoomPeer {
            val userId = peer.userId
            val stageStatus = if (stageState != null && userId != null) {
                resolveStageState(stageState, userId)
            } else {
                RoomNodeKind.OFF_STAGE
            }
            return RoomPeer(
                id = peer.peerId,
                userId = peer.userId ?: "",
                name = peer.displayName,
                audioEnabled = false,
                flags = ParticipantFlags(recorder = false),
                isRemote = true,
                preset = ParticipantPreset("", ""),
                stageStatus = stageStatus,
                videoEnabled = false
            )
        }
    }

    override fun onDisposed() {
        super<ControllerLifecycle>.onDisposed()
    }

    override fun onClosed() {
        super<ControllerLifecycle>.onClosed()
    }

    /**
     * Read on every access, so each event sees the current join state.
     */
    private val isJoined get() = roomJoined

    /**
     * Registers the given room listener, or an empty one, before publishing room info, so that
     * listener receives it. The waitlist state is announced synchronously, while either callback
     * runs later on the scope. roomJoined is not changed here.
     */
    fun completeJoinRoom(
        roomInfo: RoomInfo,
        roomListener: RoomListener?,
        isWaitlisted: Boolean,
        onRoomJoined: () -> Unit,
        onWaitlisted: () -> Unit,
    ) {
        // Falls back to a listener that only runs the interface defaults
        controllerContainer.roomEvents.addListener(roomListener ?: object : RoomListener {})
        controllerContainer.roomEvents.notify { it.onRoomInfo(roomInfo) }

        if (isWaitlisted) {
            controllerContainer.meetingEvents.notify { it.onStateChanged(ParticipantType.WAITING) }
            scope.launch {
                onWaitlisted()
            }
        } else {
            scope.launch {
                onRoomJoined()
            }
        }
    }

    /**
     * Binds a second set of listeners straight on socketService. Peer-leave and producer-close
     * payloads are read as UTF-8 id strings rather than decoded messages, and most handlers run
     * their work on the scope.
     */
    fun handleSocketEvents() {
        val onPeerJoinedBroadcast = object : MessageListener {
            override fun onMessage(eventId: Int, messageId: String?, payload: ByteArray?) {
                scope.launch {
                    logger.info("HiveDebug: Peer Joined Broadcast")

                    // The check runs inside the coroutine, so it sees the join state when the
                    // coroutine runs, not when the message arrived.
                    if (!isJoined) return@launch

                    try {
                        val adapter = PeerJoinedBroadcastResponse.ADAPTER
                        val peerJoinedBroadcastResponse = adapter.decode(payload!!)
                        val peer = peerJoinedBroadcastResponse.participant ?: return@launch
                        logger.info("HiveController: Got peer joined with Id: ${peer.id}")

                        if (selfPeerId == peer.id) {
                            return@launch
                        }
                        controllerContainer.participantController
                            .addPeer(
                                WebSocketMeetingPeerUser(
                                    id = peer.id,
                                    userId = peer.picture ?: "",
                                    name = peer.name,
                                )
                            )
                        controllerContainer.participantController.notifyParticipantsUpdated()
                    } catch (e: Exception) {
                        logger.info("HiveController: Error in peer joined broadcast")
                    }
                }
            }
        }

        val onPeerLeaveBroadcast = object : MessageListener {
            override fun onMessage(eventId: Int, messageId: String?, payload: ByteArray?) {
                // A leave without a payload is ignored.
                val peerId = payload?.decodeToString() ?: return
                scope.launch {
                    mediaController.cleanupConsumers(peerId)
                }
            }
        }

        val onPeerProducerCloseBroadcast = object : MessageListener {
            override fun onMessage(eventId: Int, messageId: String?, payload: ByteArray?) {
                val producerId = payload?.decodeToString()
                scope.launch {
                    // The producer id is turned into a consumer id through getPeerIds; an unknown
                    // producer, or a missing payload, does nothing.
                    producerId?.let { mediaController.getPeerIds()[it]?.let { id -> mediaController.closeConsumer(id, null) } }
                }
            }
        }

        val onPeerProducerToggleBroadcast = object : MessageListener {
            override fun onMessage(eventId: Int, messageId: String?, payload: ByteArray?) {
                val producerToggle = ProducerToggle.ADAPTER.decode(payload!!)
                // Any toggle of self's producer disables the matching local media whatever its
                // paused value; kinds other than "audio" are treated as video.
                if (producerToggle.peerId == selfPeerId) {
                    if (producerToggle.kind == "audio") {
                        scope.launch {
                            controllerContainer.selfController.disableAudio()
                        }
                    } else {
                        scope.launch {
                            controllerContainer.selfController.disableVideo()
                        }
                    }
                    return
                }

                // Only the first consumer matching the producer id is paused or resumed.
                mediaController.getConsumers().values.firstOrNull { it.producerId == producerToggle.producerId }?.let { consumer ->
                    scope.launch {
                        if (!producerToggle.paused) {
                            mediaController.handleResumeConsumer(consumer.id)
                        } else {
                            mediaController.handlePauseConsumer(consumer.id)
                        }
                    }
                }
            }
        }

        val onMediaRoomTerminationBroadcast = object : MessageListener {
            override fun onMessage(eventId: Int, messageId: String?, payload: ByteArray?) {
                logger.info("HiveController: Joined room terminated/closed")
                scope.launch {
                    // Cleans up only the transports; producers, consumers and join flags are left
                    // unchanged.
                    resetHive()
                }
            }
        }

        val onBroadcastMessage = object : MessageListener {
            override fun onMessage(eventId: Int, messageId: String?, payload: ByteArray?) {
                val message = MessageEventsBroadcast.ADAPTER.decode(payload!!)
                // The payload map is copied into a new HashMap before it reaches listeners.
                val data = HashMap<String, Any>(message.payload)
                controllerContainer.meetingEvents.notify { it.onBroadcastMessage(message.type, data) }
            }
        }

        // Each listener is keyed by its SocketProtocol event id on socketService.
        socketService.addListener(SocketProtocol.SocketEvents.PEER_JOINED.id, onPeerJoinedBroadcast)
        socketService.addListener(SocketProtocol.SocketEvents.PEER_LEAVE.id, onPeerLeaveBroadcast)
        socketService.addListener(SocketProtocol.SocketEvents.PEER_PRODUCER_CLOSE.id, onPeerProducerCloseBroadcast)
        socketService.addListener(SocketProtocol.SocketEvents.PRODUCER_TOGGLE.id, onPeerProducerToggleBroadcast)
        socketService.addListener(SocketProtocol.SocketEvents.MEETING_ENDED.id, onMediaRoomTerminationBroadcast)
        socketService.addListener(SocketProtocol.SocketEvents.BROADCAST_MESSAGE.id, onBroadcastMessage)
    }

    private suspend fun resetHive() {
        mediaController.cleanupTransport()
    }
}
