/*
 * Reports whether the self participant's video or audio consent is in a given state; one matching
 * medium is enough for either check to pass.
 */
package app.ui.helpers

import participants.ConsentState
import participants.DyteSelfParticipant

object ConsentUtils {
  fun isAllowed(participant: DyteSelfParticipant): Boolean {
    return (participant.participantData.media.video.permission ==
      ConsentState.ALLOWED) ||
      (participant.participantData.media.audioPermission ==
        ConsentState.ALLOWED)
  }

  fun canRequest(participant: DyteSelfParticipant): Boolean {
    return (participant.participantData.media.video.permission ==
      ConsentState.CAN_REQUEST) ||
      (participant.participantData.media.audioPermission ==
        ConsentState.CAN_REQUEST)
  }
}
