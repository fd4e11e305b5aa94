package app.ui.helpers

import participants.ConsentState
import participants.SelfParticipant

object ConsentUtils {
  /**
   * The nested and outer states are checked independently. Either one being ALLOWED is enough.
   */
  fun isAllowed(participant: SelfParticipant): Boolean {
    return (participant.participantData.permissions.nestedPermission.state ==
      ConsentState.ALLOWED) ||
      (participant.participantData.permissions.state ==
        ConsentState.ALLOWED)
  }

  /**
   * Either state being CAN_REQUEST is enough, even if the other holds something else.
   */
  fun canRequest(participant: SelfParticipant): Boolean {
    return (participant.participantData.permissions.nestedPermission.state ==
      ConsentState.CAN_REQUEST) ||
      (participant.participantData.permissions.state ==
        ConsentState.CAN_REQUEST)
  }
}
