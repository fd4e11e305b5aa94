package app.meeting

/** Why a host action failed. */
enum class MeetingFlags(val code: Int, val description: String) {
    Kick_Peer(1001, "Could not remove the participant"),
    Kick_All(1002, "Could not remove all participants"),
    Mute_Video(1003, "Could not turn off the participant's video"),
    Mute_Audio(1004, "Could not mute the participant"),
    Mute_All_Audio(1005, "Could not mute everyone"),
    Pin_Peer(1006, "Could not pin the participant"),
    Unpin_Peer(1007, "Could not unpin the participant"),
}

/** Errors of the participant's own actions (none are raised yet). */
enum class ParticipantMetadata(val code: Int, val description: String)

/** Why a room-node request got no answer. */
enum class VideoStreamStats(val code: Int, val description: String) {
    Get_Socket_Response_Is_Null(2001, "The room node answered nothing"),
    Get_Socket_Response_Timeout(2002, "The room node did not answer in time"),
}
