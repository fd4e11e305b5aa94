/*
 * Keeps the local participant's stage status and the host's list of pending stage requests in step
 * with socket events, and sends stage actions (request, cancel, join, leave, grant, deny, kick)
 * over the socket. Incoming messages reach SocketEventListener, which launches
 * handleStageSocketEvent on the coroutine scope; that decodes the payload and either passes
 * updates about self to handleSelfStageStatus or updates another peer through
 * ParticipantController and dispatches request events. Every later self status change goes through
 * updateSelfStatus, which also sets the participant type and notifies both this controller's
 * listeners and SelfController's. Nothing arrives until registerSocketHandlers has added the
 * listener, and onRoomJoined sets the starting status and loads pending requests.
 */
package stage

import events.ControllerLifecycle
import events.EventEmitter
import zaltevio.JoinRoomModel
import socket.MessageListener
import socket.SocketApi
import socket.SocketEvents.Event
import utils.ParticipantList
import dw.DenyStageRequest
import dw.GetStageRequestsResponse
import dw.GrantStageRequest
import dw.LeaveStageRequest
import dw.StageRequest
import hw.PeerStatusUpdate
import hw.StageType
import media.MediaUtilsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import participants.ConsentState
import participants.DyteSelfParticipant
import participants.MeetingType
import participants.MeetingType.LIVESTREAM
import participants.MeetingType.WEBINAR
import participants.Participant
import observability.DyteLogger
import controllers.ParticipantController
import controllers.ParticipantType
import controllers.ParticipantType.ACCEPTED_TO_JOIN_STAGE
import controllers.ParticipantType.OFF_STAGE
import controllers.ParticipantType.ON_STAGE
import controllers.ParticipantType.REQUESTED_TO_JOIN_STAGE
import controllers.SelfController

/**
 * The scope is passed both to the base class and to SocketEventListener, so socket callbacks run
 * as coroutines in it. meetingType is fixed for the controller's life and picks the webinar or
 * livestream branch in handleSelfStageStatus, join and leave; any other meeting type skips those
 * branches.
 */
@Suppress("LocalVariableName", "NestedLambdaShadowedImplicitParameter", "PropertyName", "ProtectedInFinal")
internal class StageSocketServiceController(
    val self: DyteSelfParticipant,
    private val socketService: SocketApi,
    scope: CoroutineScope,
    private val participantController: ParticipantController,
    private val selfController: SelfController,
    private val mediaUtils: MediaUtilsApi,
    private val internalEventsEmitter: EventEmitter<ControllerLifecycle>,
    private val meetingType: MeetingType
) : RoomNodeController(self, scope) {
    private val logger = DyteLogger
    /**
     * Pending stage requests, resolved to joined Participant objects; filled only by
     * replaceStageRequests and read through getStageRequests.
     */
    private val stageRequests = ParticipantList<Participant>()
    /**
     * One listener instance is registered for every stage event id, so all of them end up in
     * handleStageSocketEvent.
     */
    private val socketEventListener = SocketEventListener(scope)

    /**
     * Run when self leaves the stage in a webinar: notifies internal listeners first, then turns
     * off self audio and video and stops local capture.
     */
    private fun cleanUpStage() {
        internalEventsEmitter.dispatchEvent { it.onStageStopped() }
        selfController.selfParticipant.disableAudio()
        selfController.selfParticipant.disableVideo()
        mediaUtils.stopAudio()
        mediaUtils.stopVideo()
    }

    /**
     * didStatusUpdate is true when the incoming status already equals self's current one. It must
     * be read before updateSelfStatus changes stageStatus, so a repeated ON_STAGE or OFF_STAGE
     * still refreshes participants but does not fire onStageStarted or onStageEnded again.
     * ACCEPTED_TO_JOIN_STAGE and REQUESTED_TO_JOIN_STAGE only update the status.
     */
    private fun handleSelfStageStatus(status: ParticipantType) {
        val didStatusUpdate = self.stageStatus == status
        updateSelfStatus(status)
        when (status) {
            ON_STAGE -> {
                runBlocking { refreshParticipants() }
                if (!didStatusUpdate) dispatchEvent { onStageStarted() }
                return
            }
            OFF_STAGE -> {
                when (meetingType) {
                    WEBINAR -> {
                        if (!didStatusUpdate) {
                            // Media is stopped only on an actual change to OFF_STAGE, so a
                            // repeated OFF_STAGE does not stop it twice.
                            cleanUpStage()
                        }
                        runBlocking { refreshParticipants() }
                        if (!didStatusUpdate) dispatchEvent { onStageEnded() }
                        return
                    }
                    LIVESTREAM -> {
                        // Unlike the webinar branch, this signal is sent even when the status did
                        // not change, and local media is left running.
                        internalEventsEmitter.dispatchEvent { it.onStageChanged() }
                        if (!didStatusUpdate) dispatchEvent { onStageEnded() }
                        return
                    }
                    else -> {
                        return
                    }
                }
            }
            else -> return
        }
    }

    /**
     * Events without a branch here are ignored. For peer updates, a null payload, a decode failure
     * or a missing stageType drops the message after logging.
     */
    private fun handleStageSocketEvent(event_id: Int, data: ByteArray?) {
        when {
            event_id == Event.PEER_STAGE_STATUS_UPDATE.id -> {
                logger.info("DyteStage::handleStageSocketEvent::peer stage status update")
                if (data == null) return
                val peerStatusUpdate = try {
                    PeerStatusUpdate.ADAPTER.decode(data)
                } catch (exception: Exception) {
                    logger.warn("DyteStage::handle PEER_STAGE_STATUS_UPDATE socket event::failed to decode PeerStatusUpdate")
                    return
                }
                val stageStatus = peerStatusUpdate.stageType

                if (stageStatus == null) {
                    logger.warn("DyteStage::handle PEER_STAGE_STATUS_UPDATE socket event::stage status received is null")
                    return
                }

                val status = mapStageType(stageStatus)

                // Updates addressed to self are matched by comparing peerId with self.metaData and
                // take the self path instead of the participant list.
                if (peerStatusUpdate.peerId == self.metaData) {
                    handleSelfStageStatus(status)
                    return
                }
                // Handle updating participant peer stage status
                val statusUpdate =
                    participantController.updatePeerStageStatus(peerStatusUpdate.peerId, status) ?: return
                when (status) {
                    ON_STAGE -> {
                        runBlocking { refreshParticipants() }
                        dispatchEvent { onRequestAccepted(statusUpdate.participant) }
                    }
                    OFF_STAGE -> {
                        // OFF_STAGE is only reported as a removal when the peer was on stage; for
                        // example, a peer going from REQUESTED_TO_JOIN_STAGE to OFF_STAGE produces
                        // no event here.
                        if (statusUpdate.previousStatus == ON_STAGE) {
                            runBlocking { refreshParticipants() }
                            dispatchEvent { onRequestRemoved(statusUpdate.participant) }
                        }
                    }
                    REQUESTED_TO_JOIN_STAGE -> {
                        val previousStatus = statusUpdate.previousStatus
                        // A pending request is announced only to participants with stage
                        // permission, and only when the peer came from OFF_STAGE.
                        if (previousStatus == OFF_STAGE &&
                            self.participantData.stagePermissions.isAllowed
                        ) {
                            dispatchEvent { onRequestPending(statusUpdate.participant) }
                        }
                    }
                    else -> {
                        return
                    }
                }
            }
            event_id == Event.GET_STAGE_REQUESTS.id -> {
                // Checked again here because permission is read at handling time, not only when
                // the listener was added.
                if (!self.participantData.stagePermissions.isAllowed) return
                logger.info("DyteStage::handleStageSocketEvent::stage requests updated")
                val response = data?.let {
                    try {
                        GetStageRequestsResponse.ADAPTER.decode(it)
                    } catch (exception: Exception) {
                        logger.warn("DyteStage::handle GET_STAGE_REQUESTS socket event::failed to decode GetStageRequestsResponse")
                        GetStageRequestsResponse(emptyList())
                    }
                } ?: GetStageRequestsResponse(emptyList())
                replaceStageRequests(response.requests)
                dispatchEvent { setStageRequests(getStageRequests()) }
                return
            }
            event_id == Event.GRANT_STAGE_REQUEST.id -> {
                // self is already allowed to join stage
                if (self.participantData.stageAccess.consent == ConsentState.ALLOWED) {
                    return
                }
                updateSelfStatus(ACCEPTED_TO_JOIN_STAGE)
                dispatchEvent { onGrantRequested() }
                return
            }
            event_id == Event.DENY_STAGE_REQUEST.id -> {
                // self is already allowed to join stage
                if (self.participantData.stageAccess.consent == ConsentState.ALLOWED) {
                    return
                }
                // A denial only resets the status; apart from the updateStatus events sent by
                // updateSelfStatus, no denial-specific event is dispatched.
                updateSelfStatus(OFF_STAGE)
                return
            }
        }
    }

    /**
     * Requests are matched to joined participants by peerId against metaData. Any request with no
     * match is dropped without logging, and the response order is kept. For example, three
     * requests with only two peers present leave two entries.
     */
    private fun replaceStageRequests(requests: List<StageRequest>) {
        stageRequests.clear()
        requests.forEach { request ->
            val participant =
                participantController.getJoinedParticipants().find { it.metaData == request.peerId }
                    ?: return@forEach
            stageRequests.add(participant)
        }
    }

    /**
     * A grid refresh is requested only when the controller's page size is 0; with any other page
     * size this does nothing.
     */
    private suspend fun refreshParticipants() {
        if (participantController.getPageSize() == 0) {
            participantController.refreshGridParticipants()
        }
    }

    /**
     * Returning early on an unchanged status keeps listeners from receiving duplicate updateStatus
     * events. Both dispatches read self.stageStatus after it is assigned.
     */
    private fun updateSelfStatus(status: ParticipantType) {
        if (self.stageStatus == status) {
            return
        }
        self.stageStatus = status
        // The media's publish rights read the participant type.
        self.setParticipantType(status)
        dispatchEvent { updateStatus(self.stageStatus) }
        selfController.dispatchEvent { it.updateStatus(self.stageStatus) }
    }

    override fun getStageRequests(): List<Participant> {
        // Returns a new list, so callers never hold the live stageRequests collection.
        return stageRequests.toList()
    }

    /**
     * Kicking self is turned into leave(). For others, the target must be a joined participant
     * currently ON_STAGE or ACCEPTED_TO_JOIN_STAGE. The request carries the participant's userId,
     * not the peerId used for lookup, and local state is left for the later socket status update.
     */
    override suspend fun kick(peerId: String) {
        if (!self.participantData.stagePermissions.isAllowed) {
            logger.warn("DyteStage::kick::self not allowed to kick a participant")
            return
        }
        if (peerId == self.metaData) {
            leave()
            return
        }
        val participant = participantController.getJoinedParticipants().find { it.metaData == peerId }
        if (participant == null) {
            logger.error("DyteStage::kick::participant $peerId not found")
            return
        }
        if (!(
                    participant.stageStatus == ON_STAGE ||
                            participant.stageStatus == ACCEPTED_TO_JOIN_STAGE
                    )
        ) {
            logger.error("DyteStage::kick::participant $peerId is currently ${participant.stageStatus}")
            return
        }
        try {
            val requestData = LeaveStageRequest(listOf(participant.userId)).encode()
            socketService.send(Event.LEAVE_STAGE.id, requestData)
        } catch (exception: Exception) {
            logger.error("DyteStage::grantAccess::socket request failed ${exception.message}")
            return
        }
    }

    /**
     * All three checks must pass, in order: stage enabled, consent CAN_REQUEST, and a request
     * pending.
     */
    override suspend fun cancelRequestAccess() {
        logger.info("DyteStage::cancelRequestAccess::")
        if (!self.participantData.stageAccess.isEnabled) {
            logger.error("DyteStage::cancelRequestAccess::stage is disabled")
            return
        }
        if (self.participantData.stageAccess.consent != ConsentState.CAN_REQUEST) {
            logger.warn("DyteStage::cancelRequestAccess::self cannot send or cancel stage request")
            return
        }
        if (self.stageStatus != REQUESTED_TO_JOIN_STAGE) {
            logger.warn("DyteStage::cancelRequestAccess::stage status is not REQUESTED_TO_JOIN_STAGE")
            return
        }
        try {
            socketService.send(Event.CANCEL_STAGE_REQUEST.id, null)
            // The status changes only after send returns; if send throws, self stays
            // REQUESTED_TO_JOIN_STAGE.
            updateSelfStatus(OFF_STAGE)
        } catch (exception: Exception) {
            logger.error("DyteStage::cancelRequestAccess::socket request failed ${exception.message}")
            return
        }
    }

    override suspend fun denyAccess(peerId: String) {
        logger.info("DyteStage::denyAccess::$peerId")
        // Only peers in the pending request list can be denied; a joined participant without a
        // request is rejected here. The local request list is not changed by this call.
        val participant = getStageRequests().find { it.metaData == peerId }
        if (participant == null) {
            logger.error("DyteStage::denyAccess::stage request for peerId $peerId not found")
            return
        }
        try {
            val requestData = DenyStageRequest(listOf(participant.userId)).encode()
            socketService.send(Event.DENY_STAGE_REQUEST.id, requestData)
        } catch (exception: Exception) {
            logger.error("DyteStage::denyAccess::socket request failed ${exception.message}")
            return
        }
    }

    override fun onRoomJoined(webSocketJoinRoomModel: JoinRoomModel) {
        logger.info("DyteStage::onRoomJoined::")
        // Assigned directly rather than through updateSelfStatus, so no updateStatus events fire
        // for the starting status.
        self.stageStatus = ParticipantType.fromValue(webSocketJoinRoomModel.stageStatus)
        if (!self.participantData.stagePermissions.isAllowed) {
            return
        }
        // Blocks the calling thread until the request list is fetched. If the request throws, the
        // existing list is kept unchanged; a null or undecodable reply empties it.
        runBlocking(scope.coroutineContext) {
            val data = try {
                socketService.requestResponse(Event.GET_STAGE_REQUESTS.id, null)
            } catch (exception: Exception) {
                logger.warn("DyteStage::onRoomJoined::failed to get stage requests -> ${exception.message}")
                return@runBlocking
            }
            val response = data?.let {
                try {
                    GetStageRequestsResponse.ADAPTER.decode(it)
                } catch (exception: Exception) {
                    logger.warn("DyteStage::onRoomJoined::failed to decode GetStageRequestsResponse")
                    GetStageRequestsResponse(emptyList())
                }
            } ?: GetStageRequestsResponse(emptyList())
            replaceStageRequests(response.requests)
            // Listeners get setStageRequests on join only when there is at least one pending
            // request.
            if (!getStageRequests().isEmpty()) {
                dispatchEvent { setStageRequests(getStageRequests()) }
            }
        }
    }

    override fun registerSocketHandlers() {
        logger.info("DyteStage::socket-service-stage")
        socketService.addListener(Event.PEER_STAGE_STATUS_UPDATE.id, socketEventListener)
        // Permission is read once here; a participant without it at registration never receives
        // GET_STAGE_REQUESTS through this listener.
        if (self.participantData.stagePermissions.isAllowed) {
            socketService.addListener(Event.GET_STAGE_REQUESTS.id, socketEventListener)
        }
        socketService.addListener(Event.GET_STAGE_PEERS.id, socketEventListener)
        socketService.addListener(Event.GRANT_STAGE_REQUEST.id, socketEventListener)
        socketService.addListener(Event.DENY_STAGE_REQUEST.id, socketEventListener)
    }

    override suspend fun grantAccess(peerId: String) {
        logger.info("DyteStage::grantAccess::$peerId")
        // The target is looked up among all joined participants, not only in the pending request
        // list, and nothing local changes until the server's status update arrives.
        val participant = participantController.getJoinedParticipants().find { it.metaData == peerId }
        if (participant == null) {
            logger.error("DyteStage::grantAccess::participant with peerId $peerId not found")
            return
        }
        try {
            val requestData = GrantStageRequest(listOf(participant.userId)).encode()
            socketService.send(Event.GRANT_STAGE_REQUEST.id, requestData)
        } catch (exception: Exception) {
            logger.error("DyteStage::grantAccess::socket request failed ${exception.message}")
            return
        }
    }

    override suspend fun join() {
        logger.info("DyteStage::join::")
        if (self.stageStatus == ON_STAGE) {
            logger.warn("DyteStage::join::self already ON_STAGE")
            return
        }
        // Joining needs either consent ALLOWED or a prior grant that set ACCEPTED_TO_JOIN_STAGE.
        if (self.participantData.stageAccess.consent != ConsentState.ALLOWED &&
            self.stageStatus != ACCEPTED_TO_JOIN_STAGE
        ) {
            logger.warn("DyteStage::join::self not allowed to join stage")
            return
        }
        try {
            socketService.send(Event.JOIN_STAGE.id, null)
            // ON_STAGE is set only after send returns, and the meeting-type event follows the
            // status update.
            updateSelfStatus(ON_STAGE)
            when (meetingType) {
                WEBINAR -> {
                    internalEventsEmitter.dispatchEvent { it.onStageJoined() }
                }
                LIVESTREAM -> {
                    internalEventsEmitter.dispatchEvent { it.onLivestreamJoined() }
                }
                else -> {}
            }
        } catch (exception: Exception) {
            logger.error("DyteStage::join::socket request failed ${exception.message}")
            return
        }
    }

    /**
     * Only ON_STAGE or ACCEPTED_TO_JOIN_STAGE can leave. The meeting-type step (webinar media
     * cleanup or the livestream signal) runs before the socket send and is not undone if the send
     * throws; OFF_STAGE is set only after send succeeds.
     */
    override suspend fun leave() {
        logger.info("DyteStage::leave::")
        if (!(
                    self.stageStatus == ON_STAGE ||
                            self.stageStatus == ACCEPTED_TO_JOIN_STAGE
                    )
        ) {
            logger.warn("DyteStage::leave::self is currently ${self.stageStatus}")
            return
        }
        when (meetingType) {
            WEBINAR -> {
                logger.info("DyteStage::leave::webinar_stage")
                cleanUpStage()
            }
            LIVESTREAM -> {
                logger.info("DyteStage::leave::livestream_stage")
                internalEventsEmitter.dispatchEvent { it.onStageChanged() }
            }
            else -> {}
        }
        // The leave request names self by userId, the same message kick sends for another
        // participant.
        val requestData = LeaveStageRequest(listOf(self.userId)).encode()
        try {
            socketService.send(Event.LEAVE_STAGE.id, requestData)
            updateSelfStatus(OFF_STAGE)
        } catch (exception: Exception) {
            logger.error("DyteStage::leave::socket request failed ${exception.message}")
            return
        }
    }

    override fun getStageParticipants(): List<Participant> {
        // For webinars this returns every registered participant currently ON_STAGE. Other
        // meeting types return an empty list.
        return if (meetingType == WEBINAR) {
            // Matched against the joined participant list at call time; no cache is kept.
            participantController.getJoinedParticipants().filter {
                it.stageStatus == ON_STAGE
            }
        } else {
            emptyList()
        }
    }

    override suspend fun grantAccessAll() {
        logger.info("DyteStage::grantAccessAll::")
        // All pending requests go in one GrantStageRequest; with no pending requests the list is
        // empty and is still sent.
        val list = getStageRequests().map { it.userId }
        try {
            val requestData = GrantStageRequest(list).encode()
            socketService.send(Event.GRANT_STAGE_REQUEST.id, requestData)
        } catch (exception: Exception) {
            logger.error("DyteStage::grantAccessAll::socket request failed ${exception.message}")
            return
        }
    }

    /**
     * Checks run in order: stage enabled, self OFF_STAGE, consent not NOT_ALLOWED. Consent ALLOWED
     * skips the socket and moves straight to ACCEPTED_TO_JOIN_STAGE; any other consent sends a
     * request and sets REQUESTED_TO_JOIN_STAGE.
     */
    override suspend fun requestAccess() {
        logger.info("DyteStage::requestAccess::")
        if (!self.participantData.stageAccess.isEnabled) {
            logger.error("DyteStage::requestAccess::stage is disabled")
            return
        }
        if (self.stageStatus != OFF_STAGE) {
            logger.warn("DyteStage::requestAccess::stage status is already ${self.stageStatus}")
            return
        }
        if (self.participantData.stageAccess.consent == ConsentState.NOT_ALLOWED) {
            logger.warn("DyteStage::requestAccess::self not allowed to send stage request")
            return
        }
        if (self.participantData.stageAccess.consent == ConsentState.ALLOWED) {
            updateSelfStatus(ACCEPTED_TO_JOIN_STAGE)
            return
        }
        try {
            socketService.send(Event.REQUEST_STAGE_ACCESS.id, null)
            updateSelfStatus(REQUESTED_TO_JOIN_STAGE)
        } catch (exception: Exception) {
            logger.error("DyteStage::requestAccess::socket request failed ${exception.message}")
            return
        }
    }

    private inner class SocketEventListener(private val scope: CoroutineScope) : MessageListener {
        /**
         * Each message is handled in its own coroutine launched on the given scope; the event name
         * string is not used.
         */
        override fun onMessage(event_id: Int, event: String?, data: ByteArray?) {
            scope.launch { handleStageSocketEvent(event_id, data) }
        }
    }

    companion object {
        // Maps the socket's stage type to the participant's stage status
        private fun mapStageType(stageType: StageType): ParticipantType {
            // Example: STAGE_TYPE_APPROVED_STAGE maps to ACCEPTED_TO_JOIN_STAGE. Every stage type
            // not listed falls to OFF_STAGE.
            return when (stageType) {
                StageType.STAGE_TYPE_ON_STAGE -> {
                    ON_STAGE
                }
                StageType.STAGE_TYPE_APPROVED_STAGE -> {
                    ACCEPTED_TO_JOIN_STAGE
                }
                StageType.STAGE_TYPE_REQUESTED_STAGE -> {
                    REQUESTED_TO_JOIN_STAGE
                }
                else -> {
                    OFF_STAGE
                }
            }
        }
    }
}
