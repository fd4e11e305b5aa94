package participants

import controllers.ParticipantController
import host.HostController
import preset.SelfPermissions
import waitlist.ParticipantFlags

/**
 * Copy of a participant's data, taken when it is created from a participant.
 */
open class ParticipantSnapshot internal constructor(
    id: String,
    userId: String,
    name: String,
    extraInfo: String?,
    isVideoEnabled: Boolean,
    customData: String?,
    flags: ParticipantFlags,
    presetName: String,
    participantController: ParticipantController,
    _hostController: HostController,
    _selfPermissions: SelfPermissions
): Participant(
    id,
    userId,
    name,
    extraInfo,
    isVideoEnabled,
    customData,
    flags,
    presetName,
    participantController,
    _hostController,
    _selfPermissions
) {
    companion object {
        fun fromParticipant(participant: Participant): ParticipantSnapshot {
             // Values are read once here. The getters below keep returning them even if the source
             // participant later changes.
             return ParticipantSnapshot(
                participant.getParticipantId(),
                    participant.userId,
                    participant.name,
                    participant.avatarUrl,
                    participant.isVideoEnabled(),
                    participant.customData,
                    participant.flags,
                    participant.presetName,
                    participant.participantController,
                    participant.hostController,
                    participant.getSelfPermissions()
             ).apply {
                 // Pinned state is not a constructor argument, so it is copied over after
                 // construction.
                 this.setPinned(participant.isPinned)
             }
        }
    }

    /**
     * The captured values stay with the snapshot; video is copied here as the constructor has no place for it.
     */
    init {
        videoEnabled = isVideoEnabled
    }
}
