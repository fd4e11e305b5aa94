package rooms

/** The room a participant joined: its name, title and when it started. */
data class RoomInfo(val roomName: String, val title: String, val startedAt: String?)
