/*
 * Represents a participant waiting for admission who can be accepted or rejected. Each action
 * launches a coroutine in the given scope that passes this participant to the waitlist controller,
 * and it returns before the outcome is known.
 */
package waitlist

import app.waitlist.WaitlistController
import controllers.ParticipantController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WaitlistedParticipant(
    id: String,
    userId: String,
    name: String,
    customId: String?,
    hidden: Boolean,
    customData: String?,
    flags: ParticipantFlags,
    presetName: String,
    participantController: ParticipantController,
    private val waitlistController: WaitlistController,
    private val scope: CoroutineScope,
) : BaseParticipant(
        id = id,
        userId = userId,
        name = name,
        customId = customId,
        hidden = hidden,
        customData = customData,
        flags = flags,
        presetName = presetName,
        participantController = participantController,
    ) {

    /**
     * Calling this twice launches two separate requests; errors surface in the scope, not here.
     */
    fun acceptWaitListedRequest() {
        scope.launch {
            waitlistController.acceptWaitlistedRequest(this@WaitlistedParticipant)
        }
    }

    fun rejectWaitListedRequest() {
        scope.launch {
            waitlistController.rejectWaitlistedRequest(this@WaitlistedParticipant)
        }
    }
}
