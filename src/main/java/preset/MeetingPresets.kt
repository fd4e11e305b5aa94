package preset

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserDataWrapper
import io.evbenor.core.network.models.UserDataWrapperV1
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.network.models.UserPresetPermissions
import participants.ConsentState

/** The room's data from the REST API: its title, the room node's address and whether media runs on the edge ("hive"). */
data class AudioStreamStats(val title: String, val roomNodeLink: String, val useHive: Boolean)

/** The id of a recording. */
data class StreamIds(val id: String)

/** What the room-node socket needs to connect. */
data class SocketInitParams(private val peerId: String, private val roomNodeUrl: String) {
    fun peerId() = peerId
    fun roomNodeUrl() = roomNodeUrl
}

/** The local participant as the REST API describes it, with its preset. */
class ParticipantInfo(
    val id: String,
    val name: String,
    val picture: String?,
    val customParticipantId: String?,
    val metadata: String?,
    val presetInfo: PresetInfo,
) {
    companion object {
        fun fromV1(user: UserDataWrapperV1, preset: UserPresetDataWrapper) = user.data.user.let {
            ParticipantInfo(it.id, it.name, it.picture, it.userId, null, PresetInfo.fromUserPreset(preset))
        }

        fun fromBasic(user: UserDataWrapper) = user.data.participant.let {
            ParticipantInfo(it.id, it.name, it.picture, it.customParticipantId ?: it.userId, it.metadata,
                PresetInfo.fromParticipantPreset(user.data.preset))
        }
    }
}

/** Tiles of the grid. */
data class GridInfo(val maxParticipantsPerPage: Int)

/** How the preset lays out the meeting screen. */
data class UiPreset(val viewType: String, val maxVideoCount: Int) {
    companion object {
        fun fromUserPreset(data: UserPresetDataWrapper) = UiPreset(
            data.data?.preset?.permissions?.viewType ?: "GROUP_CALL",
            data.data?.preset?.theme?.grid?.multi?.maxVideoCount ?: 6,
        )

        fun fromParticipantPreset(preset: ParticipantPreset) = UiPreset(preset.config.viewType, preset.config.streamsConfig.mobile)
    }
}

enum class MediaRoomType { HIVE, ROOM_NODE }

data class StageSettings(val isStageCapable: Boolean, val isStageAllowed: Boolean)

/** Whether the meeting has a stage, and how the participant comes on it: at once, on request, or not at all. */
data class StageAccess(val isEnabled: Boolean, val consent: ConsentState)

/** Whether the participant answers others' stage requests. */
data class StagePermissions(val isAllowed: Boolean)

data class MiscellaneousPermissions(val viewType: String, val stageSettings: StageSettings) {
    companion object {
        fun fromPermissions(permissions: UserPresetPermissions) = of(permissions.viewType ?: "GROUP_CALL")
        fun fromParticipantPreset(preset: ParticipantPreset) = of(preset.config.viewType)

        /** Only webinars and livestreams have a stage that a participant joins; in other meetings everyone is on it. */
        private fun of(viewType: String) =
            MiscellaneousPermissions(viewType, (viewType == "WEBINAR" || viewType == "LIVESTREAM").let { StageSettings(!it, !it) })
    }
}

data class HostPermissions(
    val canKickParticipant: Boolean,
    val canPinParticipant: Boolean,
    val canMuteAudio: Boolean,
    val canMuteVideo: Boolean,
    val canAcceptStageRequests: Boolean = false,
) {
    val canUseHostControls: Boolean get() = canKickParticipant || canPinParticipant || canMuteAudio || canMuteVideo

    fun hasHostPrivileges() = canUseHostControls

    fun canKickPeers() = canKickParticipant

    fun canMuteAll() = canMuteAudio

    fun canRecord() = canUseHostControls

    fun canViewParticipants() = canUseHostControls

    companion object {
        fun fromUserPreset(userPresetData: UserPresetDataWrapper) = userPresetData.data?.preset?.permissions?.host.let {
            HostPermissions(it?.kickParticipant ?: false, it?.pinParticipant ?: false, it?.muteAudio ?: false, it?.muteVideo ?: false)
        }

        fun fromParticipantPreset(preset: ParticipantPreset) = preset.permissions.let {
            HostPermissions(it.kickParticipant, it.pinParticipant, it.muteAudio, it.muteVideo, it.acceptStageRequests)
        }
    }
}

data class PluginsPermissions(val canStart: Boolean, val canClose: Boolean) {
    companion object {
        fun fromUserPreset(userPresetData: UserPresetDataWrapper) = userPresetData.data?.preset?.permissions?.plugins.let {
            PluginsPermissions(it?.canStart ?: false, it?.canClose ?: false)
        }

        fun fromParticipantPreset(preset: ParticipantPreset) = PluginsPermissions(preset.permissions.plugins.canStart, preset.permissions.plugins.canClose)
    }
}

data class PollsPermissions(val canCreate: Boolean, val canVote: Boolean, val canView: Boolean) {
    companion object {
        fun fromUserPreset(userPresetData: UserPresetDataWrapper) = userPresetData.data?.preset?.permissions?.polls.let {
            PollsPermissions(it?.canCreate ?: false, it?.canVote ?: false, it?.canView ?: false)
        }

        fun fromParticipantPreset(preset: ParticipantPreset) = preset.permissions.polls.let { PollsPermissions(it.canCreate, it.canVote, it.canView) }
    }
}

/** May the participant send audio, video and a screen share. */
data class MediaPermissions(val audioPermission: ConsentState, val video: VideoPermissions, val screenSharePermission: ConsentState,
    val stage: StageAccess = StageAccess(false, ConsentState.NOT_ALLOWED)) {
    /** Allowed when the preset lets the participant send its microphone or its camera. */
    val access: ConsentState
        get() = if (audioPermission == ConsentState.ALLOWED || video.permission == ConsentState.ALLOWED) ConsentState.ALLOWED
        else ConsentState.NOT_ALLOWED

    companion object {
        private fun consent(allowed: Boolean?) = if (allowed == true) ConsentState.ALLOWED else ConsentState.NOT_ALLOWED

        fun fromUserPreset(userPresetData: UserPresetDataWrapper) = userPresetData.data?.preset?.permissions?.produce.let {
            MediaPermissions(consent(it?.audio?.allow), VideoPermissions.fromUserPreset(userPresetData), consent(it?.screenshare?.allow))
        }

        fun fromParticipantPreset(preset: ParticipantPreset) = MediaPermissions(
            ConsentState.valueOf(preset.permissions.media.audio.canProduce),
            VideoPermissions.fromParticipantPreset(preset),
            ConsentState.valueOf(preset.permissions.media.screenshare.canProduce),
            StageAccess(preset.permissions.stageEnabled, ConsentState.valueOf(preset.permissions.stageAccess)),
        )
    }
}

data class ChatPermissions(val canSend: Boolean, val canSendText: Boolean, val canSendFiles: Boolean) {
    companion object {
        fun fromUserPreset(userPresetData: UserPresetDataWrapper) = userPresetData.data?.preset?.permissions?.chat?.chatPublicProps.let {
            ChatPermissions(it?.canSend ?: false, it?.text ?: false, it?.files ?: false)
        }

        fun fromParticipantPreset(preset: ParticipantPreset) = preset.permissions.chat.public.let { ChatPermissions(it.canSend, it.text, it.files) }
    }
}

data class LiveStreamPermissions(val canLiveStream: Boolean) {
    companion object {
        fun fromUserPreset(userPresetData: UserPresetDataWrapper) = LiveStreamPermissions(false)
        fun fromParticipantPreset(preset: ParticipantPreset) = LiveStreamPermissions(false)
    }
}

/** Chat channels and private messages, which only the v2 preset describes. */
data class ChatChannel(val canSend: Boolean, val canReceive: Boolean) {
    companion object {
        fun fromParticipantPreset(preset: ParticipantPreset) = preset.permissions.chat.private.let { ChatChannel(it.canSend, it.canReceive) }
    }
}

data class ChatMessage(val canSend: Boolean, val canSendFiles: Boolean) {
    companion object {
        fun fromParticipantPreset(preset: ParticipantPreset) = preset.permissions.chat.private.let { ChatMessage(it.canSend, it.files) }
    }
}
