package participants

import controllers.ParticipantController
import host.HostController
import preset.SelfPermissions
import waitlist.ParticipantFlags

/**
 * Copy of a participant's data, taken when it is created from a participant.
 */
open class ParticipantSnapshot internal constructor(
    private val id: String,
    private val userId: String,
    private var name: String,
    private val extraInfo: String?,
    private val isVideoEnabled: Boolean,
    private val customData: String?,
    private val flags: ParticipantFlags,
    private val presetName: String,
    participantController: ParticipantController,
    private val _hostController: HostController,
    private val _selfPermissions: SelfPermissions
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
                    participant.getUserId(),
                    participant.getName(),
                    participant.getExtraInfo(),
                    participant.isVideoEnabled(),
                    participant.getCustomData(),
                    participant.getFlags(),
                    participant.getPresetName(),
                    participant.getParticipantController(),
                    participant.getHostController(),
                    participant.getSelfPermissions()
             ).apply {
                 // Pinned state is not a constructor argument, so it is copied over after
                 // construction.
                 this.setPinned(participant.isPinned())
             }
        }
    }

    /**
     * These overrides return the captured values instead of asking the superclass.
     */
    override fun getUserId() = userId

    override fun isVideoEnabled() = isVideoEnabled

    override fun getParticipantId() = id

    override fun getName() = name

    override fun getExtraInfo() = extraInfo

    override fun getCustomData() = customData

    override fun getFlags() = flags

    override fun getPresetName() = presetName

}
