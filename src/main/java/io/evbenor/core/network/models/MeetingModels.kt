package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// Request and answer bodies of the meeting REST API (app.network.ApiClient).

@Serializable
data class IceServerData(@SerialName("urls") val url: String, val username: String? = null, val credential: String? = null)

@Serializable
data class IceServersWrapper(val iceServers: List<IceServerData> = emptyList())

@Serializable
data class IpDetailsResponsePayload(val ip: String = "", val city: String = "", val region: String = "",
    val country: String = "", val location: String = "")

@Serializable
data class GraphQlRequestVariables(val roomName: String, val password: String, val ipInformation: String)

@Serializable
data class GraphQlRequest(val query: String, val variables: GraphQlRequestVariables)

@Serializable
data class MeetingSessionData(val title: String? = null, val roomNodeLink: String? = null,
    @SerialName("useHiveMedia") val useHive: Boolean? = null)

@Serializable
data class MeetingSessionDataV1(val session: MeetingSessionData)

@Serializable
data class MeetingSessionDataResponseV1(val data: MeetingSessionDataV1)

@Serializable
data class MeetingSessionDataWrapper(val data: MeetingSessionData)

@Serializable
data class ParticipantData(val id: String, val name: String = "", val picture: String? = null,
    val userId: String? = null, val customParticipantId: String? = null, val metadata: String? = null)

@Serializable
data class MediaPreset(val canProduce: String = "NOT_ALLOWED")

@Serializable
data class StreamsConfig(val mobile: Int = 6)

@Serializable
data class PresetConfig(val viewType: String = "GROUP_CALL", val streamsConfig: StreamsConfig = StreamsConfig())

@Serializable
data class ChatTextPreset(val canSend: Boolean = false, val canReceive: Boolean = true, val text: Boolean = false, val files: Boolean = false)

@Serializable
data class ChatPreset(val public: ChatTextPreset = ChatTextPreset(), val private: ChatTextPreset = ChatTextPreset())

@Serializable
data class PresetPermissions(
    val acceptWaitingRequests: Boolean = false,
    val waitingRoomType: String = "SKIP",
    val kickParticipant: Boolean = false,
    val pinParticipant: Boolean = false,
    val muteAudio: Boolean = false,
    val muteVideo: Boolean = false,
    /** The stage of a webinar: whether it has one, how this participant comes on it, and who answers requests. */
    val stageEnabled: Boolean = false,
    val stageAccess: String = "NOT_ALLOWED",
    val acceptStageRequests: Boolean = false,
    val media: ParticipantMediaPreset,
    val chat: ChatPreset = ChatPreset(),
    val plugins: ParticipantPluginPreset = ParticipantPluginPreset(canClose = false, canStart = false),
    val polls: ParticipantPollPreset = ParticipantPollPreset(canCreate = false, canVote = false, canView = false),
)

/** The v2 preset of a participant. */
@Serializable
data class ParticipantPreset(val name: String, val config: PresetConfig = PresetConfig(), val permissions: PresetPermissions)

/** How the waiting room treats a joiner. */
@Serializable
enum class WaitingRoomType { SKIP, ON_PRIVILEGED_USER_ENTRY, SKIP_ON_ACCEPT }

@Serializable
data class BasicUser(val id: String, val userId: String? = null, val name: String = "", val picture: String? = null)

@Serializable
data class BasicUserData(val user: BasicUser)

@Serializable
data class UserDataWrapperV1(val data: BasicUserData)

@Serializable
data class ProducePermission(val allow: Boolean? = null, val quality: String? = null, val frameRate: Int? = null)

@Serializable
data class ProducePermissions(val audio: ProducePermission? = null, val video: ProducePermission? = null,
    val screenshare: ProducePermission? = null)

@Serializable
data class ChatProps(val canSend: Boolean? = null, val canReceive: Boolean? = null, val text: Boolean? = null, val files: Boolean? = null)

@Serializable
data class ChatPermissionsV1(val chatPublicProps: ChatProps? = null, val chatPrivateProps: ChatProps? = null)

@Serializable
data class HostPermissionsV1(val kickParticipant: Boolean? = null, val pinParticipant: Boolean? = null,
    val muteAudio: Boolean? = null, val muteVideo: Boolean? = null)

@Serializable
data class PluginPermissionsV1(val canClose: Boolean? = null, val canStart: Boolean? = null)

@Serializable
data class PollPermissionsV1(val canCreate: Boolean? = null, val canVote: Boolean? = null, val canView: Boolean? = null)

@Serializable
data class UserPresetPermissions(
    val viewType: String? = null,
    val waitingRoomType: WaitingRoomType = WaitingRoomType.SKIP,
    val acceptWaitingRequests: Boolean? = null,
    val host: HostPermissionsV1? = null,
    val produce: ProducePermissions? = null,
    val chat: ChatPermissionsV1? = null,
    val plugins: PluginPermissionsV1? = null,
    val polls: PollPermissionsV1? = null,
)

@Serializable
data class GridMulti(val maxVideoCount: Int? = null)

@Serializable
data class GridTheme(val multi: GridMulti? = null)

@Serializable
data class PresetTheme(val grid: GridTheme? = null)

@Serializable
data class UserPreset(val presetName: String? = null, val permissions: UserPresetPermissions? = null, val theme: PresetTheme? = null)

@Serializable
data class UserPresetData(val preset: UserPreset? = null)

/** The v1 preset answer. */
@Serializable
data class UserPresetDataWrapper(val data: UserPresetData? = null)

@Serializable
data class UserPresetRequestModel(val authToken: String, val device: String, val roomName: String, val sdkVersion: String)

@Serializable
data class LiveStreamUrl(val url: String)

@Serializable
data class ActiveLiveStreamResponse(val data: LiveStreamUrl)

@Serializable
data class StartLiveStreamResponse(val data: JsonElement? = null)

@Serializable
data class PluginAuthorizationModel(val roomName: String, val peerId: String)

@Serializable
data class PluginAuthResponse(val success: Boolean = false, val data: JsonElement? = null)

@Serializable
data class MultiplePluginResponse(val success: Boolean = false, val data: JsonElement? = null)

@Serializable
data class RecordingId(val id: String)

@Serializable
data class RecordingData(val recording: RecordingId)

@Serializable
data class RecordingResponseWrapper(val data: RecordingData)

@Serializable
data class RecordingResponseWrapperV2(val data: RecordingId)

@Serializable
data class StartRecordingModel(val meetingId: String)
