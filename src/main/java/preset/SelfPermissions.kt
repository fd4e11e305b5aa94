/*
 * Gathers every permission group for the local participant into one object, built either from a v1
 * user preset wrapper or from a participant preset by calling each group's matching factory. Only
 * the participant-preset path fills chatChannel and chatMessage; the v1 path leaves them null. The
 * helper methods combine group flags with the participant's stage status, for example to decide
 * whether audio or video may be produced. mediaRoomType is set separately after construction and
 * is left out of equality, hashing and toString.
 */
package preset

import controllers.ParticipantType
import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper
import participants.ConsentState

/**
 * Equality compares all eleven constructor fields. Two instances with the same groups, built
 * through different factories, therefore differ whenever the participant preset yields a non-null
 * chatChannel or chatMessage.
 */
class SelfPermissions(
    val miscellaneous: MiscellaneousPermissions,
    val host: HostPermissions,
    val plugins: PluginsPermissions,
    val polls: PollsPermissions,
    val media: MediaPermissions,
    val chat: ChatPermissions,
    val privateChat: PrivateChatPermissions,
    val waitingRoom: WaitingRoomPermissions,
    val liveStream: LiveStreamPermissions,
    val chatChannel: ChatChannel? = null,
    val chatMessage: ChatMessage? = null
) {
    /**
     * Neither factory assigns this, so callers must set it before the first read or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mediaRoomType: MediaRoomType

    val stageAccess: StageAccess
        get() = media.stage

    /**
     * Each access creates a new StagePermissions that wraps only the host's stage-request flag.
     */
    val stagePermissions: StagePermissions
        get() = StagePermissions(host.canAcceptStageRequests)

    companion object {
        // The preset and permissions blocks are checked first. Each group factory then rereads the
        // same wrapper and may throw its own IllegalArgumentException for data it lacks.
        fun fromUserPreset(userPresetData: UserPresetDataWrapper): SelfPermissions {
            val preset = userPresetData.data?.preset
            if (preset != null) {
                val permissions = preset.permissions
                if (permissions != null) {
                    // Unlike the other groups, miscellaneous permissions are built from the
                    // permissions block already extracted here, not from the wrapper.
                    val miscellaneous = MiscellaneousPermissions.fromPermissions(permissions)
                    val host = HostPermissions.fromUserPreset(userPresetData = userPresetData)
                    val plugins = PluginsPermissions.fromUserPreset(userPresetData = userPresetData)
                    val polls = PollsPermissions.fromUserPreset(userPresetData = userPresetData)
                    val media = MediaPermissions.fromUserPreset(userPresetData = userPresetData)
                    val chat = ChatPermissions.fromUserPreset(userPresetData = userPresetData)
                    val privateChat =
                        PrivateChatPermissions.fromUserPreset(userPresetData = userPresetData)
                    val waitingRoom =
                        WaitingRoomPermissions.fromUserPreset(userPresetData = userPresetData)
                    val liveStream =
                        LiveStreamPermissions.fromUserPreset(userPresetData = userPresetData)

                    return SelfPermissions(
                        miscellaneous,
                        host,
                        plugins,
                        polls,
                        media,
                        chat,
                        privateChat,
                        waitingRoom,
                        liveStream
                    )
                }
            }
            throw IllegalArgumentException("not enough data to build participant permissions from v1")
        }

        fun fromParticipantPreset(participantPreset: ParticipantPreset): SelfPermissions {
            val miscellaneous = MiscellaneousPermissions.fromParticipantPreset(participantPreset)
            val host = HostPermissions.fromParticipantPreset(participantPreset)
            val plugins = PluginsPermissions.fromParticipantPreset(participantPreset)
            val polls = PollsPermissions.fromParticipantPreset(participantPreset)
            val media = MediaPermissions.fromParticipantPreset(participantPreset)
            val chat = ChatPermissions.fromParticipantPreset(participantPreset)
            val privateChat = PrivateChatPermissions.fromParticipantPreset(participantPreset)
            val waitingRoom = WaitingRoomPermissions.fromParticipantPreset(participantPreset)
            val liveStream = LiveStreamPermissions.fromParticipantPreset(participantPreset)
            val chatChannel = ChatChannel.fromParticipantPreset(participantPreset)
            val chatMessage = ChatMessage.fromParticipantPreset(participantPreset)

            return SelfPermissions(
                miscellaneous,
                host,
                plugins,
                polls,
                media,
                chat,
                privateChat,
                waitingRoom,
                liveStream,
                chatChannel,
                chatMessage
            )
        }
    }

    // True when any of the participant-level host rights is granted
    fun hasHostPrivileges(): Boolean {
        // Any one of these four flags is enough; canUseHostControls plays no part in this check.
        return host.canKickParticipant || host.canMuteAudio || host.canMuteVideo || host.canPinParticipant
    }

    /**
     * Stage status overrides consent. With audioPermission NOT_ALLOWED but status ON_STAGE or
     * ACCEPTED_TO_JOIN_STAGE this returns true, and with ALLOWED it returns true for any status.
     */
    fun canProduceAudio(stageStatus: ParticipantType): Boolean {
        return media.audioPermission == ConsentState.ALLOWED || stageStatus == ParticipantType.ON_STAGE
                || stageStatus == ParticipantType.ACCEPTED_TO_JOIN_STAGE
    }

    /**
     * Same rule as canProduceAudio, but consent is read from the video group's permission field.
     */
    fun canProduceVideo(stageStatus: ParticipantType): Boolean {
        return media.video.permission == ConsentState.ALLOWED || stageStatus == ParticipantType.ON_STAGE
                || stageStatus == ParticipantType.ACCEPTED_TO_JOIN_STAGE
    }

    fun hasHostControls(): Boolean {
        return host.canUseHostControls
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SelfPermissions) return false

        if (miscellaneous != other.miscellaneous) return false
        if (host != other.host) return false
        if (plugins != other.plugins) return false
        if (polls != other.polls) return false
        if (media != other.media) return false
        if (chat != other.chat) return false
        if (privateChat != other.privateChat) return false
        if (waitingRoom != other.waitingRoom) return false
        if (liveStream != other.liveStream) return false
        if (chatChannel != other.chatChannel) return false
        if (chatMessage != other.chatMessage) return false

        return true
    }

    override fun hashCode(): Int {
        var result = miscellaneous.hashCode()
        result = 31 * result + host.hashCode()
        result = 31 * result + plugins.hashCode()
        result = 31 * result + polls.hashCode()
        result = 31 * result + media.hashCode()
        result = 31 * result + chat.hashCode()
        result = 31 * result + privateChat.hashCode()
        result = 31 * result + waitingRoom.hashCode()
        result = 31 * result + liveStream.hashCode()
        // The two optional fields hash as 0 when null, so for a v1-built instance the last two
        // steps only multiply by 31 and add nothing.
        result = 31 * result + (chatChannel?.hashCode() ?: 0)
        result = 31 * result + (chatMessage?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SelfPermissions(miscellaneous=$miscellaneous, host=$host, plugins=$plugins, polls=$polls, media=$media, chat=$chat, privateChat=$privateChat, waitingRoom=$waitingRoom, liveStream=$liveStream, chatChannel=$chatChannel, chatMessage=$chatMessage)"
    }
}
