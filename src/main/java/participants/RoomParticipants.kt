package participants

import controllers.ParticipantController
import host.HostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import app.waitlist.WaitlistController
import waitlist.WaitlistedParticipant

/**
 * Describes participants of the meeting and exposes controls of all participants and allows modifying audio, kick and page etc
 */
class RoomParticipants internal constructor(
    private val participantController: ParticipantController,
    private val hostController: HostController,
    private val waitlistController: WaitlistController
) {

    /**
     * All launched work runs with a parallelism of one on the shared IO pool, so the control calls below run one at a
     * time in the order they were submitted.
     */
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    /**
     * List of participants that have joined the stage
     */
    val joined: List<Participant>
        get() {
            return participantController.getJoinedParticipants().participants
        }

    /**
     * List of participants in the stage waiting list
     */
    val waitlisted: List<WaitlistedParticipant>
        get() = waitlistController.waitingRoom

    /**
     * Self participant
     */
    val self: Participant?
        get() {
            return participantController.selfParticipant
        }

    val distinct: List<Participant>
        get() {
            // Keeps the first entry for each participant id and drops later duplicates.
            return participantController.getStageParticipants().participants.distinctBy {
                it.getParticipantId()
            }
        }

    val all: List<ParticipantSnapshot>
        get() {
            return  participantController.getParticipantsList()
        }

    val joinedMap: List<Participant>
        get() {
            // Every snapshot is a Participant, so the same list can be returned as participants.
            return participantController.getParticipantsList() as List<Participant>
        }

    val waitingCount: Int
        get() {
            // Each of these reads the current roster again rather than caching it.
            return waitlistController.waitingRoom.size
        }

    /**
     * The page the grid shows, which the controller calls its page size: 0 is the active page.
     */
    val stageLimit: Int
        get() {
            return participantController.getPageSize()
        }

    val hasAudio: Boolean
        get() {
            return joined.any { it.audioEnabled }
        }

    val hasVideo: Boolean
        get() {
            return joined.any { it.videoEnabled }
        }

    val pinned: Participant?
        get() = runBlocking {
            withContext(scope.coroutineContext) {
                participantController.getPinnedParticipant()
            }
        }

    /**
     * accept all who have requested for access to join stage
     */
    fun acceptAllWaitingRequests() {
        // Returns at once. The caller gets no result or failure from the controller.
        scope.launch {
            waitlistController.acceptAllWaitingRequests()
        }
    }

    /**
     * Sets the page
     */
    fun setPage(page: Int){
        // Checked on the caller's thread before launching, so the exception reaches the caller.
        if(page < 0){
            throw IllegalArgumentException("page number cant be negative")
        }
        scope.launch {
            participantController.setPage(page)
        }
    }

    /**
     * Mutes audio of all participants
     */
    fun disableAllAudio(){
        scope.launch {
            hostController.muteAllAudio(true)
        }
    }

    /**
     * kick all participants
     */
    fun kickAll(){
        scope.launch {
            hostController.kickAll()
        }
    }
}
