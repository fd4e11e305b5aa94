package listener

import models.ChatParticipant
import participants.Participant
import participants.RoomParticipants
import waitlist.BaseParticipant

/** The roster: who joined, left, speaks, is pinned, is on the grid. Every callback defaults to nothing. */
interface DyteListener {
    fun onAllParticipantsUpdated(participants: List<ChatParticipant>) {}
    fun onNoActiveSpeaker() {}
    fun onActiveSpeakerChanged(participant: Participant) {}
    fun onParticipantPinned(participant: Participant) {}
    fun onParticipantUnpinned(participant: Participant) {}
    fun onParticipantJoin(participant: Participant) {}
    fun onParticipantLeave(participant: Participant) {}
    fun onActiveParticipantsChanged(active: List<Participant>) {}
    fun onScreenShareStarted(participant: Participant) {}
    fun onScreenShareEnded(participant: Participant) {}
    fun onParticipantsUpdated(participants: RoomParticipants) {}
}

/** One participant's changes. */
interface ParticipantUpdateListener {
    fun onScreenShareStarted() {}
    fun onScreenShareEnded() {}
    fun onStageStatusUpdated(participant: Participant) {}
    fun onAudioUpdate(participant: BaseParticipant) {}
    fun onVideoUpdate(participant: BaseParticipant) {}
}
