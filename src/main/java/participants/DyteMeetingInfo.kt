package participants

/** What the app gives to join a meeting: the participant's auth token and the media to start with. */
data class DyteMeetingInfo(
    val authToken: String,
    val enableAudio: Boolean = true,
    val enableVideo: Boolean = true,
    val baseDomain: String = "meeting.example",
)

/** The media a meeting starts with. */
data class MeetingOptions(val enableAudio: Boolean, val enableVideo: Boolean)
