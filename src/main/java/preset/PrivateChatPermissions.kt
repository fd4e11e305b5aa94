/*
 * Holds whether a participant may send text and files in private chat. The two flags are read from
 * either a v1 user preset or a participant preset, and equality compares both.
 */
package preset

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

class PrivateChatPermissions(val canSendText: Boolean, val canSendFiles: Boolean) {
    companion object {
        fun fromUserPreset(userPresetData: UserPresetDataWrapper): PrivateChatPermissions {
            val preset = userPresetData.data?.preset
            if (preset != null) {
                val permissions = preset.permissions
                if (permissions != null) {
                    // Missing chat or private-chat blocks read as false, so this factory throws
                    // only when the preset or its permissions block is absent.
                    val canSendText = permissions.chat?.chatPrivateProps?.text ?: false
                    val canSendFiles = permissions.chat?.chatPrivateProps?.files ?: false

                    return PrivateChatPermissions(canSendText, canSendFiles)
                }
            }

            throw IllegalArgumentException("not sufficent data to build chat permissions from v1 api")
        }

        fun fromParticipantPreset(participantPreset: ParticipantPreset): PrivateChatPermissions {
            return PrivateChatPermissions(
                participantPreset.permissions.chat.private.text,
                participantPreset.permissions.chat.private.files
            )
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrivateChatPermissions) return false

        if (canSendText != other.canSendText) return false
        if (canSendFiles != other.canSendFiles) return false

        return true
    }

    override fun hashCode(): Int {
        // Each boolean becomes 1 or 0 before mixing, so (true, false) hashes to 31, (false, true)
        // to 1 and (true, true) to 32.
        var result = if (canSendText) 1 else 0
        result = 31 * result + if (canSendFiles) 1 else 0
        return result
    }

    override fun toString(): String {
        return "PrivateChatPermissions(canSendText=$canSendText, canSendFiles=$canSendFiles)"
    }
}
