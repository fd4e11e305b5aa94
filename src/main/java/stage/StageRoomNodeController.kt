/*
 * Keeps the local picture of who is on stage, or asking to join it, in step with the server over a
 * ChatConnection, and sends the matching stage commands. Public methods send outbound socket
 * events; the host-only ones (kick, grant, grant all, deny) throw UnsupportedOperationException
 * before anything is sent when the host privilege check fails. Handlers registered in
 * subscribeToSocketEvents find peers among the joined participants by id, change their stageStatus
 * and the shared stageRequests list, then notify listeners through dispatchEvent and
 * participantController. Changes to the local user's own status are dispatched twice, to this
 * controller's listeners and to selfController's.
 */
package stage

import controllers.ParticipantController
import controllers.ParticipantType
import controllers.SelfController
import events.InboundSocketEvent
import events.OutboundSocketEvent
import host.HostController
import inbound.WebSocketMeetingPeerUser
import inbound.WebSocketPeerLeft
import inbound.WebSocketWebinarRequestToJoinPeerAdded
import inbound.WebSocketWebinarStagePeer
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import logging.SdkLogger as Logger
import envelope.SocketEnvelope
import participants.ConsentState
import participants.Participant
import participants.DyteSelfParticipant as SelfParticipant
import preset.SelfPermissions
import zaltevio.JoinRoomModel
import app.chat.network.ChannelHandler
import app.chat.network.ChatConnection

internal class StageRoomNodeController(
    private val self: SelfParticipant,
    private val participantController: ParticipantController,
    private val hostController: HostController,
    private val selfController: SelfController,
    private val permissions: SelfPermissions,
    private val socketController: ChatConnection,
    scope: CoroutineScope
) : RoomNodeController(self, scope) {

    /**
     * Pending join requests as seen by a host; filled by onRoomJoined and the peer-added and
     * peer-joined handlers, and emptied entry by entry by the withdrawn, rejected, added-to-stage
     * and peer-left handlers.
     */
    private val stageRequests: ArrayList<Participant> = arrayListOf()

    /**
     * Returns the backing ArrayList itself, typed as a read-only List, so a caller holding it sees
     * every later change the socket handlers make.
     */
    override fun getStageRequests(): List<Participant> = stageRequests

    /**
     * Only asks the server to remove the peer; the local status changes when the
     * removed-from-stage event comes back.
     */
    override suspend fun kickFromStage(peerId: String) {
        Logger.info("AcmeStage::kick::$peerId")
        if (!permissions.host.hasHostPrivileges()) {
            Logger.warn("AcmeStage::unauthorized_kick")
            throw UnsupportedOperationException("not allowed to kick stage participant")
        }
        // The type field tells the server the removal was made by a moderator rather than by the
        // peer.
        val payload = buildJsonObject {
            put("id", JsonPrimitive(peerId))
            put("type", JsonPrimitive("REQUESTED_BY_MODERATOR"))
        }
        socketController.sendRequest(OutboundSocketEvent.REMOVE_PEER_FROM_STAGE, payload)
    }

    /**
     * The local status becomes OFF_STAGE right after sending, without waiting for any reply.
     */
    override suspend fun cancelRequestAccess() {
        Logger.info("AcmeStage::cancelRequestAccess::")
        socketController.sendRequest(OutboundSocketEvent.WITHDRAW_REQUEST_TO_JOIN_STAGE, null)
        self.stageStatus = ParticipantType.OFF_STAGE
        dispatchEvent { it.onStageStatusUpdated(self.stageStatus) }
        selfController.dispatchEvent { it.onStageStatusUpdated(self.stageStatus) }
    }

    /**
     * Sends a single object, while grantAccess and grantAccessAll send an array; stageRequests is
     * only changed when the rejected event comes back.
     */
    override suspend fun denyAccess(peerId: String) {
        Logger.info("AcmeStage::denyAccess::$peerId")
        if (!permissions.host.hasHostPrivileges()) {
            Logger.warn("AcmeStage::unauthorized_rejectRequest")
            throw UnsupportedOperationException("not allowed to reject webinar requests")
        }
        val payload = buildJsonObject {
            put("id", JsonPrimitive(peerId))
        }
        socketController.sendRequest(OutboundSocketEvent.REJECT_PRESENTING_REQUEST, payload)
    }

    /**
     * Restores the pending stage requests listed in the join-room payload
     * and marks the matching participants as requesting to join the stage.
     */
    override fun onRoomJoined(webSocketJoinRoomModel: JoinRoomModel) {
        // The base class handles the join first; stageRequests is then cleared so that a second
        // join does not keep requests from the earlier room.
        super.onRoomJoined(webSocketJoinRoomModel)
        stageRequests.clear()
        val existingRequests = arrayListOf<Participant>()
        // Requests for peers that are not among the joined participants are skipped. For example,
        // with requests for A and B but only A joined, the list ends as [A] and B is ignored.
        webSocketJoinRoomModel
            .requestToJoinPeersList
            .forEach { requestedPeer ->
                val participant = participantController.getJoinedParticipants().find {
                    it.id == requestedPeer.peerId
                }
                if (participant != null) {
                    participant.stageStatus = ParticipantType.REQUESTED_TO_JOIN_STAGE
                    existingRequests += participant
                }
            }
        // refill the stage requests list
        stageRequests.addAll(existingRequests)
        // Listeners get one update for the whole rebuilt list, not one per restored request.
        dispatchEvent { it.onStageRequestsUpdated(stageRequests) }
    }

    override fun subscribeToSocketEvents() {
        Logger.info("AcmeStage::room-node-stage")
        // Every handler casts envelope.payload to the type it expects, so a payload of another
        // type throws ClassCastException; events for ids not among the joined participants are
        // dropped with no effect.
        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    Logger.info("AcmeStage::onMessageEvent::join stage request peer added")
                    val participant = participantController.getJoinedParticipants()
                        .find { it.id == (envelope.payload as WebSocketWebinarRequestToJoinPeerAdded).id }
                        ?: return

                    // Drops a repeated added event for a peer already listed, so listeners never
                    // see the same request twice.
                    if (stageRequests.contains(participant)) {
                        return
                    }

                    participant.stageStatus = ParticipantType.REQUESTED_TO_JOIN_STAGE
                    stageRequests += participant
                    dispatchEvent { it.onPresentRequestAdded(participant) }
                    dispatchEvent { it.onStageRequestsUpdated(stageRequests) }
                    participantController.notifyParticipantsUpdated()
                }
            })

        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_WITHDRAWN,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    Logger.info("AcmeStage::onMessageEvent::join stage request withdrawn")
                    val participant = participantController.getJoinedParticipants()
                        .find { it.id == (envelope.payload as WebSocketWebinarStagePeer).id }
                        ?: return

                    participant.stageStatus = ParticipantType.OFF_STAGE
                    // Removes the first matching entry if there is one; the list-updated event is
                    // sent even when the peer was not listed.
                    stageRequests -= participant
                    dispatchEvent { it.onPresentRequestWithdrawn(participant) }
                    dispatchEvent { it.onStageRequestsUpdated(stageRequests) }
                    participantController.notifyParticipantsUpdated()
                }
            })

        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_PEER_STARTED_PRESENTING,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    Logger.info("AcmeStage::onMessageEvent::peer started presenting")
                    val participant = participantController.getJoinedParticipants()
                        .find { it.id == (envelope.payload as WebSocketWebinarStagePeer).id }
                        ?: return

                    participant.stageStatus = ParticipantType.ON_STAGE
                    dispatchEvent { it.onParticipantStartedPresenting(participant) }
                    participantController.notifyParticipantsUpdated()
                }
            })

        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_PEER_STOPPED_PRESENTING,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    Logger.info("AcmeStage::onMessageEvent::peer stopped presenting")
                    val participant = participantController.getJoinedParticipants()
                        .find { it.id == (envelope.payload as WebSocketWebinarStagePeer).id }
                        ?: return

                    // A peer that leaves the stage is unpinned first, so the pin never points at
                    // someone off stage.
                    val pinnedParticipant = participantController.getPinnedParticipant()
                    if (pinnedParticipant?.id == participant.id) {
                        participantController.onPinPeer(null)
                    }

                    participant.stageStatus = ParticipantType.OFF_STAGE
                    dispatchEvent { it.onParticipantStoppedPresenting(participant) }
                    participantController.notifyParticipantsUpdated()
                }
            })

        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    Logger.info("AcmeStage::onMessageEvent::peer rejected to join stage")
                    val participant = participantController.getJoinedParticipants()
                        .find { it.id == (envelope.payload as WebSocketWebinarStagePeer).id }
                        ?: return

                    participant.stageStatus = ParticipantType.OFF_STAGE
                    // Same path as a withdrawal, except listeners get a rejected event instead of
                    // a withdrawn one.
                    stageRequests.remove(participant)
                    dispatchEvent { it.onPresentRequestRejected(participant) }
                    dispatchEvent { it.onStageRequestsUpdated(stageRequests) }
                    participantController.notifyParticipantsUpdated()
                }
            })

        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_PEER_REMOVED_FROM_STAGE,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    Logger.info("AcmeStage::onMessageEvent::peer removed from stage")
                    val participant = participantController.getJoinedParticipants()
                        .find { it.id == (envelope.payload as WebSocketWebinarStagePeer).id }
                        ?: return

                    // Unlike the stopped-presenting handler, the status is set before the pin
                    // check; stageRequests is left untouched because a removed peer was already on
                    // stage.
                    participant.stageStatus = ParticipantType.OFF_STAGE
                    val pinnedParticipant = participantController.getPinnedParticipant()
                    if (pinnedParticipant?.id == participant.id) {
                        participantController.onPinPeer(null)
                    }
                    dispatchEvent { it.onParticipantRemovedFromStage(participant) }
                    participantController.notifyParticipantsUpdated()
                }
            })

        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_PEER_ADDED_TO_STAGE,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    Logger.info("AcmeStage::onMessageEvent::peer added to stage")
                    val participant = participantController.getJoinedParticipants()
                        .find { it.id == (envelope.payload as WebSocketWebinarStagePeer).id }
                        ?: return

                    // The peer is marked as accepted, not ON_STAGE; that status is set when the
                    // peer-started-presenting event arrives. Listeners still get
                    // onParticipantStartedPresenting here.
                    participant.stageStatus = ParticipantType.ACCEPTED_TO_JOIN_STAGE
                    // remove returns false when the peer had no pending request, for example when
                    // a host added them directly; the list-updated event is then skipped.
                    val isParticipantRemoved = stageRequests.remove(participant)
                    dispatchEvent { it.onParticipantStartedPresenting(participant) }
                    if (isParticipantRemoved) {
                        dispatchEvent { it.onStageRequestsUpdated(stageRequests) }
                    }
                    participantController.notifyParticipantsUpdated()
                }
            })

        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_REJECTED,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    Logger.info("AcmeStage::onMessageEvent::peer join request rejected")
                    // Applies only to the local user; it does not touch stageRequests, which holds
                    // other peers' requests.
                    self.stageStatus = ParticipantType.REJECTED_TO_JOIN_STAGE
                    dispatchEvent { it.onStageStatusUpdated(self.stageStatus) }
                    selfController.dispatchEvent { it.onStageStatusUpdated(self.stageStatus) }
                }
            })

        socketController.subscribe(InboundSocketEvent.WEB_SOCKET_PEER_LEFT, object : ChannelHandler {
            override suspend fun handle(envelope: SocketEnvelope) {
                Logger.info("AcmeStage::onMessageEvent::peer left")
                // Searches stageRequests rather than the joined participants, since only a pending
                // request needs cleaning up here.
                val leftPeerId = (envelope.payload as WebSocketPeerLeft).id
                val peerIndex = stageRequests.indexOfFirst {
                    it.id == leftPeerId
                }
                if (peerIndex == -1) {
                    // nothing to do. there never was such a peer in the
                    // stage requests list
                    return
                }

                // The peer's stageStatus is left as it was and participantController is not
                // notified; only the request list and its listeners are updated.
                val participant = stageRequests.removeAt(peerIndex)
                dispatchEvent { it.onPresentRequestClosed(participant) }
                dispatchEvent { it.onStageRequestsUpdated(stageRequests) }
            }
        })

        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    Logger.info("AcmeStage::onMessageEvent::request accepted for self")
                    // ACCEPTED_TO_JOIN_STAGE is one of the statuses that let join() go ahead, so
                    // the user can start presenting after this event.
                    self.stageStatus = ParticipantType.ACCEPTED_TO_JOIN_STAGE
                    dispatchEvent { it.onStageStatusUpdated(self.stageStatus) }
                    selfController.dispatchEvent { it.onStageStatusUpdated(self.stageStatus) }
                    dispatchEvent { it.onPresentRequestAccepted() }
                }
            })

        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_STARTED_PRESENTING,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    Logger.info("AcmeStage::onMessageEvent::self started presenting")
                    // The server's start-presenting event is what sets ON_STAGE; join() itself
                    // does not change the status.
                    self.stageStatus = ParticipantType.ON_STAGE
                    dispatchEvent { it.onStageStatusUpdated(self.stageStatus) }
                    selfController.dispatchEvent { it.onStageStatusUpdated(self.stageStatus) }
                }
            })

        socketController.subscribe(
            InboundSocketEvent.WEB_SOCKET_REMOVED_FROM_STAGE,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    Logger.info("AcmeStage::onMessageEvent::self removed from stage")
                    self.stageStatus = ParticipantType.OFF_STAGE
                    // Both the stage status and the participant type are reset, so anything
                    // reading either one sees the user as off stage.
                    self.setParticipantType(ParticipantType.OFF_STAGE)
                    // disable audio & video when user is force-removed from stage
                    self.disableVideo()
                    self.disableAudio()

                    // Audio and video are turned off before listeners hear about the removal, so
                    // their handlers already see the muted state.
                    dispatchEvent { it.onStageStatusUpdated(self.stageStatus) }
                    selfController.dispatchEvent { it.onStageStatusUpdated(self.stageStatus) }
                    dispatchEvent { it.onRemovedFromStage() }
                }
            })

        socketController.subscribe(InboundSocketEvent.WEB_SOCKET_PEER_JOINED, object : ChannelHandler {
            override suspend fun handle(envelope: SocketEnvelope) {
                Logger.info("AcmeStage::onMessageEvent::peer joined")
                val peer = envelope.payload as WebSocketMeetingPeerUser
                // Builds a Participant from the raw peer data; only a peer whose status already
                // says it requested the stage is added to stageRequests here.
                val participant = WebSocketMeetingPeerUser.toParticipant(
                    peer,
                    self,
                    participantController,
                    hostController
                )
                if (participant.stageStatus == ParticipantType.REQUESTED_TO_JOIN_STAGE) {
                    stageRequests += participant
                    dispatchEvent { it.onPresentRequestAdded(participant) }
                    dispatchEvent { it.onStageRequestsUpdated(stageRequests) }
                }
            }
        })
    }

    /**
     * Sends an array with one object; grantAccessAll uses the same event with one object per
     * pending request.
     */
    override suspend fun grantAccess(peerId: String) {
        Logger.info("AcmeStage::grantAccess::$peerId")
        if (!permissions.host.hasHostPrivileges()) {
            Logger.warn("AcmeStage::unauthorized_acceptRequest")
            throw UnsupportedOperationException("not allowed to accept webinar requests")
        }
        val payload = buildJsonArray {
            addJsonObject {
                put("id", JsonPrimitive(peerId))
            }
        }
        socketController.sendRequest(OutboundSocketEvent.ACCEPT_PRESENTING_REQUEST, payload)
    }

    override suspend fun join() {
        Logger.info("AcmeStage::join::")
        // Any one condition is enough: stage consent allowed, media access allowed, or a status of
        // already accepted or on stage. For example, a user whose status is
        // REQUESTED_TO_JOIN_STAGE and who has neither consent allowed returns here without sending
        // or dispatching anything.
        val isStageJoinAllowed = permissions.media.stage.consent == ConsentState.ALLOWED
                || permissions.media.access == ConsentState.ALLOWED
                || self.stageStatus == ParticipantType.ACCEPTED_TO_JOIN_STAGE
                || self.stageStatus == ParticipantType.ON_STAGE
        if (!isStageJoinAllowed) {
            Logger.info("AcmeStage::join::not allowed to join stage")
            return
        }

        Logger.info("AcmeStage::join::allowed_to_join_stage")
        // self.stageStatus is not changed here, so the dispatched status is the one held before
        // the request, for example ACCEPTED_TO_JOIN_STAGE.
        socketController.sendRequest(OutboundSocketEvent.START_PRESENTING, null)
        dispatchEvent { it.onStageStatusUpdated(self.stageStatus) }
        selfController.dispatchEvent { it.onStageStatusUpdated(self.stageStatus) }
        // onAddedToStage is dispatched right after sending, without waiting for the server's
        // reply.
        dispatchEvent { it.onAddedToStage() }
    }

    override suspend fun leave() {
        Logger.info("AcmeStage::leave::")
        // The status becomes OFF_STAGE before the request goes out, so listeners and later calls
        // see the user as off stage even if sending fails.
        self.stageStatus = ParticipantType.OFF_STAGE
        socketController.sendRequest(OutboundSocketEvent.STOP_PRESENTING, null)
        dispatchEvent { it.onStageStatusUpdated(self.stageStatus) }
        selfController.dispatchEvent { it.onStageStatusUpdated(self.stageStatus) }
        dispatchEvent { it.onRemovedFromStage() }
    }

    /**
     * Returns a list of stage participants.
     */
    override fun getStageParticipants(): List<Participant> {
        // Only the participants the controller lists as on stage are returned.
        return participantController.getStageParticipants().participants.toList()
    }

    /**
     * The payload is built from the requests pending at this moment; an empty list still sends an
     * empty array. Entries leave stageRequests only later, when the added-to-stage events arrive.
     */
    override suspend fun grantAccessAll() {
        Logger.info("AcmeStage::grantAccessAll::")
        if (!permissions.host.hasHostPrivileges()) {
            Logger.warn("AcmeStage::unauthorized_acceptRequest")
            throw UnsupportedOperationException("not allowed to accept webinar requests")
        }
        val payload = buildJsonArray {
            stageRequests.forEach {
                addJsonObject {
                    put("id", JsonPrimitive(it.id))
                }
            }
        }
        socketController.sendRequest(OutboundSocketEvent.ACCEPT_PRESENTING_REQUEST, payload)
    }

    /**
     * Unlike the other commands, this uses sendMessage with a plain string payload, and the status
     * is set to requested locally right after sending.
     */
    override suspend fun requestAccess() {
        Logger.info("AcmeStage::requestAccess::")
        socketController.sendMessage(
            OutboundSocketEvent.REQUEST_TO_JOIN_STAGE,
            JsonPrimitive("REQUEST_TO_PRESENT")
        )
        self.stageStatus = ParticipantType.REQUESTED_TO_JOIN_STAGE
        dispatchEvent { it.onStageStatusUpdated(self.stageStatus) }
        selfController.dispatchEvent { it.onStageStatusUpdated(self.stageStatus) }
    }
}
