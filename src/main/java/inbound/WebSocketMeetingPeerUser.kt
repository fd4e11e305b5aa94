/*
 * Turns a peer-user entry from an inbound websocket payload into a Participant. JSON decodes into
 * the data class, where absent keys take their defaults, and toParticipant then maps the fields,
 * fills in nulls and applies media and stage state.
 */
package inbound

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import participants.DyteSelfParticipant
import participants.Participant
import controllers.ParticipantController
import controllers.ParticipantType
import host.HostController
import io.evbenor.core.socket.events.payloadmodel.InboundPayload
import waitlist.ParticipantFlags

/**
 * The name value is read from either a "name" or a "displayName" key, and the "metadata" and
 * "preset" keys are renamed. Most fields have defaults, so a payload needs only id and userId.
 */
@Serializable
data class WebSocketMeetingPeerUser(
    val id: String,
    val userId: String,
    @JsonNames("name", "displayName") val name: String? = null,
    val device: ConsumerPeerInfo? = null,
    val picture: String? = null,
    val isHost: Boolean? = null,
    val webinarHiddenParticipant: Boolean = false,
    val flags: MeetingFlags = MeetingFlags(),
    val clientSpecificId: String? = null,
    var audioMuted: Boolean = false,
    val hiddenParticipant: Boolean = false,
    @SerialName("metadata") val participantMetadata: ParticipantMetadata = ParticipantMetadata(),
    val stageStatus: StageStatus = StageStatus.OFF_STAGE,
    val requestToJoinType: DefaultTransitionWrapper? = null,
    @SerialName("preset") val presetType: String? = null,
    var videoEnabled: Boolean? = null,
    val recorderType: RecorderType = RecorderType.NONE,

    ) : InboundPayload() {

    companion object {
        /**
         * Every call other than for the self id builds a new Participant that shares the given
         * controllers and uses self.participantData as its roomManager.
         */
        fun toParticipant(
            meetingPeerUser: WebSocketMeetingPeerUser,
            self: DyteSelfParticipant,
            participantController: ParticipantController,
            hostController: HostController,
        ): Participant {
            // The local user is already represented by the self participant
            if (meetingPeerUser.id == self.metaData) return self
            // The arguments are positional, so their order of video, audio, hidden must match what
            // ParticipantFlags expects.
            val participantFlags = ParticipantFlags(
                meetingPeerUser.flags.canProduceVideo,
                meetingPeerUser.flags.canProduceAudio,
                meetingPeerUser.flags.hidden
            )

            // Nulls collapse to fixed values: a missing name or clientSpecificId becomes "", and a
            // missing isHost becomes false.
            return Participant(
                id = meetingPeerUser.id,
                customParticipantId = meetingPeerUser.userId,
                name = meetingPeerUser.name ?: "",
                picture = meetingPeerUser.picture,
                isHost = meetingPeerUser.isHost ?: false,
                clientSpecificId = meetingPeerUser.clientSpecificId ?: "",
                flags = participantFlags,
                presetName = meetingPeerUser.participantMetadata.presetName ?: "",
                participantController = participantController,
                hostController = hostController,
                roomManager = self.participantData
            ).apply {
                // With the default audioMuted of false, audio starts enabled.
                setAudioEnabled(!meetingPeerUser.audioMuted)
                // When videoEnabled is null, the Participant keeps whatever video state it was
                // built with.
                meetingPeerUser.videoEnabled?.let { setVideoEnabled(it) }

                setStageStatus(ParticipantType.mapper.fromStageStatus(meetingPeerUser.stageStatus))
            }
        }
    }
}
