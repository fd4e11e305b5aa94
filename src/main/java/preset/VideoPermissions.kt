/*
 * Carries a participant's video production consent together with a quality and a frame rate, built
 * from either a v1 user preset or a participant preset. Quality and frame rate are private, so
 * they affect only equality, hashing and toString.
 */
package preset

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper
import participants.ConsentState

class VideoPermissions(
    val permission: ConsentState,
    private val quality: String,
    private val frameRate: Int
) {
    companion object {
        fun fromUserPreset(userPresetData: UserPresetDataWrapper): VideoPermissions {
            val permissions = userPresetData.data?.preset?.permissions
            if (permissions != null) {
                // A missing allow flag counts as NOT_ALLOWED, and missing quality and frame rate
                // fall back to 720p and 30.
                val permissionsBoolean = permissions.produce?.video?.allow ?: false
                val permission =
                    if (permissionsBoolean) ConsentState.ALLOWED else ConsentState.NOT_ALLOWED
                val quality = permissions.produce?.video?.quality ?: "720p"
                val frameRate = permissions.produce?.video?.frameRate ?: 30
                return VideoPermissions(permission, quality, frameRate)
            } else {
                throw IllegalArgumentException("not sufficient data to build video permissions from v1 api")
            }
        }

        fun fromParticipantPreset(participantPreset: ParticipantPreset): VideoPermissions {
            // The canProduce string must match a ConsentState name exactly. Quality and frame rate
            // are not read from this preset; they are always 720p and 30.
            return VideoPermissions(
                ConsentState.valueOf(participantPreset.permissions.media.video.canProduce),
                "720p",
                30
            )
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoPermissions) return false

        if (permission != other.permission) return false
        if (quality != other.quality) return false
        if (frameRate != other.frameRate) return false

        return true
    }

    override fun hashCode(): Int {
        var result = permission.hashCode()
        result = 31 * result + quality.hashCode()
        result = 31 * result + frameRate
        return result
    }

    override fun toString(): String {
        return "VideoPermissions(permission=$permission, quality=$quality, frameRate=$frameRate)"
    }
}
