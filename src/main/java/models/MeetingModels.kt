package models

/** A member of a chat channel. */
data class ChatParticipant(val id: String, val name: String, val customParticipantId: String?, val picture: String?)

enum class MediaKind { Audio, Video }

/** Which peers the media server sends: the audio peers and those that must be shown. */
data class SelectedPeers(val audioPeers: List<String>, val compulsoryPeers: List<String>?)

data class PeerAudioUpdate(val peerId: String)

data class PeerLeftUpdate(val peerId: String)

/** A peer's place on the stage, as the room's stage state tells it. */
enum class RoomNodeKind { ON_STAGE, ACCEPTED_TO_JOIN_STAGE, REQUESTED_TO_JOIN_STAGE, OFF_STAGE }

data class ParticipantFlags(val recorder: Boolean)

data class ParticipantPreset(val id: String, val name: String)

/** A peer of the media room as the edge join builds it. */
data class RoomPeer(
    val id: String,
    val userId: String,
    val name: String,
    val audioEnabled: Boolean,
    val flags: ParticipantFlags,
    val isRemote: Boolean,
    val preset: ParticipantPreset,
    val stageStatus: RoomNodeKind,
    val videoEnabled: Boolean,
)

/** A transport's state in a stats report: its id, what is on, and its transport stats. */
data class StreamInfo(val id: String, val audioEnabled: Boolean, val videoEnabled: Boolean, val transportStats: callstats.TransportStats?)
