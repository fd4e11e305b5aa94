/*
 * Keeps the local list of waitlisted participants and turns accept-one, accept-all and reject
 * actions into calls on abstract send methods that subclasses implement. The list changes and
 * listeners are notified only after a send returns a non-failure result. Subclasses feed incoming
 * changes through addRequest, removeRequest and revokeRequest. The overridden dispatchEvent also
 * passes every waitlist event on to participant listeners as a fresh RoomParticipants snapshot.
 */
package app.waitlist

import app.meeting.Result
import controllers.ParticipantController
import events.ControllerLifecycle
import events.EventEmitter
import host.HostController
import kotlinx.coroutines.CoroutineScope
import listeners.WaitlistListener
import logging.SdkLogger as Logger
import participants.RoomParticipants
import participants.DyteSelfParticipant as SelfParticipant
import preset.SelfPermissions
import waitlist.ParticipantFlags
import waitlist.WaitlistedParticipant

abstract class WaitlistController(
    private val internalEventsEmitter: EventEmitter<ControllerLifecycle>,
    private val selfParticipant: SelfParticipant,
    protected val scope: CoroutineScope,
    private val participantController: ParticipantController,
    private val hostController: HostController,
) : EventEmitter<WaitlistListener>(), ControllerLifecycle {

    /**
     * Entries are unique by id as long as they are added through addRequest.
     */
    open val waitingRoom = ArrayList<WaitlistedParticipant>()

    /**
     * The permissions object is read once, when the controller is constructed.
     */
    protected val selfPermissions: SelfPermissions = selfParticipant.participantData
    protected val logger = Logger.instance

    /**
     * A null userId or displayName becomes an empty string. Calling addRequest("p1", …) twice
     * leaves one entry and fires onPeerAdded once.
     */
    protected fun addRequest(id: String, userId: String?, displayName: String?) {
        val request = WaitlistedParticipant(
            id,
            userId ?: "",
            displayName ?: "",
            null,
            false,
            null,
            ParticipantFlags(
                false,
                false,
                false
            ),
            "",
            participantController,
            this,
            scope,
        )
        // The request is built before this check, so a duplicate id throws the new object away and
        // fires no event.
        if (waitingRoom.find { it.id == id } == null) {
            waitingRoom.add(request)
            dispatchEvent { it.onPeerAdded(request) }
        }
    }

    protected fun removeRequest(peerId: String) {
        waitingRoom.find { it.id == peerId }?.also { request ->
            waitingRoom.remove(request)
            dispatchEvent { it.onPeerRemoved(request) }
        }
    }

    /**
     * Behaves like removeRequest except that it fires onPeerUpdated instead of onPeerRemoved. An
     * unknown id changes nothing.
     */
    protected fun revokeRequest(peerId: String) {
        waitingRoom.find { it.id == peerId }?.also { request ->
            waitingRoom.remove(request)
            dispatchEvent { it.onPeerUpdated(request) }
        }
    }

    open suspend fun acceptWaitlistedRequest(
        participant: WaitlistedParticipant
    ) {
        // All three host actions, including reject, are gated by the same canAcceptRequests flag.
        if (!selfPermissions.waitingRoom.canAcceptRequests) {
            logger.logWarning("WaitlistController::acceptWaitlistedRequest::self cannot accept request")
            return
        }

        // Any result other than Failure counts as success.
        when (val result = sendAcceptRequest(participant)) {
            is Result.Failure -> logger.logException(
                "WaitlistController::acceptWaitlistedRequest::failed for ${participant.id}",
                result.value
            )
            else -> {
                // If the participant is no longer in the list, remove does nothing but
                // onPeerRemoved still fires.
                waitingRoom.remove(participant)
                dispatchEvent { it.onPeerRemoved(participant) }
            }
        }
    }

    open suspend fun acceptAllWaitingRequests() {
        if (!selfPermissions.waitingRoom.canAcceptRequests) {
            logger.logWarning("WaitlistController::acceptAllWaitingRequests::self cannot accept requests")
            return
        }

        if (waitingRoom.isEmpty()) {
            logger.logInfo("WaitlistController::acceptAllWaitingRequests::waiting room empty")
            return
        }

        // Sends a fixed copy of the list. Only the participants returned in the success value are
        // then removed, so any entry left out of that value stays waiting.
        val requestsToBeRemoved = waitingRoom.toList()
        when (val result = sendAcceptAll(requestsToBeRemoved)) {
            is Result.Success -> for (request in result.value) {
                waitingRoom.remove(request)
                dispatchEvent { it.onPeerRemoved(request) }
            }
            is Result.Failure -> logger.logException(
                "WaitlistController::acceptAllWaitingRequests",
                result.value
            )
        }
    }

    open suspend fun rejectWaitlistedRequest(
        participant: WaitlistedParticipant
    ) {
        if (!selfPermissions.waitingRoom.canAcceptRequests) {
            logger.logWarning("WaitlistController::rejectWaitlistedRequest::self cannot reject request")
            return
        }

        when (val result = sendRejectRequest(participant)) {
            is Result.Failure -> logger.logException(
                "WaitlistController::rejectWaitlistedRequest::failed for ${participant.id}",
                result.value
            )
            else -> {
                waitingRoom.remove(participant)
                // A rejection fires onPeerRejected rather than onPeerRemoved.
                dispatchEvent { it.onPeerRejected(participant) }
            }
        }
    }

    protected abstract suspend fun sendAcceptRequest(
        participantId: WaitlistedParticipant
    ): Result<Unit, Exception>

    protected abstract suspend fun sendAcceptAll(
        participants: List<WaitlistedParticipant>
    ): Result<List<WaitlistedParticipant>, Exception>

    protected abstract suspend fun sendRejectRequest(
        participant: WaitlistedParticipant
    ): Result<Unit, Exception>

    // Every waitlist change also notifies participant listeners with a fresh participants snapshot.
    override fun dispatchEvent(
        event: (WaitlistListener) -> Unit
    ) {
        // This controller's own listeners are notified first. The participant controller's
        // listeners then get a new RoomParticipants built around this controller.
        super.dispatchEvent(event)
        participantController.dispatchEvent {
            it.onParticipantsUpdated(
                RoomParticipants(
                    participantController,
                    hostController,
                    waitlistController = this
                )
            )
        }
    }
}
