package stage

import events.ControllerLifecycle
import events.EventEmitter
import kotlinx.coroutines.CoroutineScope
import listeners.StageEventsListener
import participants.DyteSelfParticipant
import participants.Participant

/**
 * The stage of a webinar or livestream, over one of the two signalling paths: this participant's
 * requests to come on it, a host's answers, and joining and leaving it. The room-node path hears the
 * room's join through the lifecycle; [Controller][controllers.Controller] hands the edge path its join.
 */
abstract class RoomNodeController(
    self: DyteSelfParticipant,
    protected val scope: CoroutineScope,
) : ControllerLifecycle {
    /** The app's stage listeners. */
    var events = EventEmitter<StageEventsListener>()

    /** Tells each stage listener; the event names the listener as `it` or as its receiver. */
    fun dispatchEvent(event: StageEventsListener.(StageEventsListener) -> Unit) = events.dispatchEvent { it.event(it) }

    /** Peers asking to come on the stage, as a host sees them. */
    abstract fun getStageRequests(): List<Participant>

    abstract fun getStageParticipants(): List<Participant>

    abstract suspend fun requestAccess()

    abstract suspend fun cancelRequestAccess()

    abstract suspend fun grantAccess(peerId: String)

    abstract suspend fun grantAccessAll()

    abstract suspend fun denyAccess(peerId: String)

    abstract suspend fun join()

    abstract suspend fun leave()

    /** A host takes a peer off the stage; each path names it one way. */
    open suspend fun kick(peerId: String): Unit = kickFromStage(peerId)

    open suspend fun kickFromStage(peerId: String): Unit = kick(peerId)

    /** The room node's stage events. */
    open fun subscribeToSocketEvents() {}

    /** The edge socket's stage events. */
    open fun registerSocketHandlers() {}
}
