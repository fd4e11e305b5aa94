/*
 * Records whether a participant may accept waiting-room requests and which waiting-room behaviour
 * applies, built from a v1 user preset or a participant preset. Equality compares both fields,
 * even though behaviour is private.
 */
package preset

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.network.models.WaitingRoomType

class WaitingRoomPermissions(
    val canAcceptRequests: Boolean,
    private val behaviour: WaitingRoomType
) {
    companion object{
        fun fromUserPreset(userPresetData: UserPresetDataWrapper): WaitingRoomPermissions{
            val preset = userPresetData.data?.preset
            if (preset!=null){
                val permissions = preset.permissions
                if (permissions!=null){
                    // A missing accept flag defaults to false.
                    val canAcceptRequests = permissions.acceptWaitingRequests ?: false
                    // The v1 value is already a WaitingRoomType and is passed through unchanged,
                    // whereas the participant-preset path parses a string.
                    val behaviour = permissions.waitingRoomType

                    return WaitingRoomPermissions(canAcceptRequests,behaviour)
                }
            }

            throw IllegalArgumentException("not sufficent data to build waiting permissions from v1 api")
        }

        /**
         * The waiting-room type string must match a WaitingRoomType name exactly for valueOf to
         * accept it.
         */
        fun fromParticipantPreset(participantPreset: ParticipantPreset): WaitingRoomPermissions{
            return WaitingRoomPermissions(
                participantPreset.permissions.acceptWaitingRequests,
                WaitingRoomType.valueOf(participantPreset.permissions.waitingRoomType)
            )
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WaitingRoomPermissions) return false

        if (canAcceptRequests != other.canAcceptRequests) return false
        if (behaviour != other.behaviour) return false

        return true
    }

    override fun hashCode(): Int {
        var result = if (canAcceptRequests) 1 else 0
        result = 31 * result + behaviour.hashCode()
        return result
    }

    override fun toString(): String {
        return "WaitingRoomPermissions(canAcceptRequests=$canAcceptRequests, behaviour=$behaviour)"
    }
}
