/*
 * Builds a summary of a participant's preset from either of two network shapes: a v1 user preset
 * wrapper or a participant preset. The summary holds the view type, name, waiting-room type, video
 * grid size, permissions and UI settings. Both factories hand the permissions and UI parts to
 * SelfPermissions and UiPreset factories of the same shape, so any exception those throw passes
 * straight out. Equality, hashing and toString cover all six fields, including the private
 * waiting-room type.
 */
package preset

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.network.models.WaitingRoomType

class PresetInfo(
    val viewType: String,
    val name: String,
    private val waitingRoomType: WaitingRoomType,
    val gridInfo: GridInfo,
    val permissions: SelfPermissions,
    val ui: UiPreset
) {
    companion object {
        /**
         * Throws IllegalArgumentException only when the wrapper carries no preset; other missing
         * v1 fields fall back to empty strings or defaults instead of failing.
         */
        fun fromUserPreset(userPresetData: UserPresetDataWrapper): PresetInfo {
            val preset = userPresetData.data?.preset
            if (preset != null) {
                val permissions = SelfPermissions.fromUserPreset(userPresetData)
                val viewType = preset.permissions?.viewType ?: ""
                val name = preset.presetName ?: ""
                // The type goes out to its name and back through valueOf. A missing type becomes
                // an empty name, which valueOf cannot match, so this path throws rather than using
                // a default.
                val waitingRoomType =
                    WaitingRoomType.valueOf(preset.permissions?.waitingRoomType?.name ?: "")
                // A preset with no multi-grid video count gets a grid of 6.
                val gridInfo = GridInfo(preset.theme?.grid?.multi?.maxVideoCount ?: 6)
                val ui = UiPreset.fromUserPreset(userPresetData)
                return PresetInfo(viewType, name, waitingRoomType, gridInfo, permissions, ui)
            } else {
                throw IllegalArgumentException("not enough data to build preset info from v1")
            }
        }

        fun fromParticipantPreset(participantPreset: ParticipantPreset): PresetInfo {
            val permissions = SelfPermissions.fromParticipantPreset(participantPreset)
            // This path has no null fallbacks: every value is read directly, and the waiting-room
            // type string must exactly match a WaitingRoomType name.
            return PresetInfo(
                participantPreset.config.viewType,
                participantPreset.name,
                WaitingRoomType.valueOf(participantPreset.permissions.waitingRoomType),
                GridInfo(participantPreset.config.streamsConfig.mobile),
                permissions,
                UiPreset.fromParticipantPreset(participantPreset)
            )
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PresetInfo) return false

        if (viewType != other.viewType) return false
        if (name != other.name) return false
        if (waitingRoomType != other.waitingRoomType) return false
        if (gridInfo != other.gridInfo) return false
        if (permissions != other.permissions) return false
        if (ui != other.ui) return false

        return true
    }

    override fun hashCode(): Int {
        var result = viewType.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + waitingRoomType.hashCode()
        result = 31 * result + gridInfo.hashCode()
        result = 31 * result + permissions.hashCode()
        result = 31 * result + ui.hashCode()
        return result
    }

    override fun toString(): String {
        return "PresetInfo(viewType=$viewType, name=$name, waitingRoomType=$waitingRoomType, gridInfo=$gridInfo, permissions=$permissions, ui=$ui)"
    }
}
