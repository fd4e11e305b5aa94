package listener

import listeners.MeetingOptionsSink
import listeners.RoomEventListener

/** The live-class screen's join and leave, heard from the room's events. */
interface MeetingListenerAdapter : RoomEventListener {
    fun onJoinedRoom() {}
    fun onRoomLeft() {}
    override fun onMeetingRoomJoinCompleted() = onJoinedRoom()
    override fun onMeetingRoomLeft() = onRoomLeft()
}

/** Hears the room's messages (they come to the self participant). */
typealias JoinListener = MeetingOptionsSink

typealias PluginEventsListener = listeners.PluginEventsListener
