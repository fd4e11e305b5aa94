package room

import controllers.ParticipantController

/** The room's joined participants, as the media backend finds a consumer's peer among them. */
class RoomData(private val participantController: ParticipantController) {
    val participants get() = participantController.getJoinedParticipants().participants
}
