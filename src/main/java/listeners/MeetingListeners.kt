package listeners

import controllers.MeetingRoomEvent
import controllers.ParticipantType
import participants.DyteSelfParticipant
import participants.DyteVideoDevice
import participants.WaitlistStatus
import rooms.RoomInfo
import waitlist.WaitlistedParticipant

// What the app hears from the meeting client. Every callback defaults to nothing.

/** The connection of the meeting's sockets. */
interface MeetingController {
    fun onConnecting() {}
    fun onConnected() {}
    fun onConnectFailed() {}
    fun onReconnected() {}
    fun onDisconnected() {}
    fun onRejoin() {}
}

/** The local participant. */
interface MeetingOptionsSink {
    fun onAudioStateChanged(enabled: Boolean) {}
    fun onVideoStateChanged(enabled: Boolean) {}
    fun onRoomMessage(type: String, payload: Map<String, Any>) {}
    fun onBroadcastMessage(type: String, payload: Map<String, Any>) {}
    fun onRemovedFromMeeting() {}
    fun onCameraPermissionDenied() {}
    fun onMicPermissionDenied() {}
    fun onSelfParticipantUpdated(self: DyteSelfParticipant) {}
    fun onWaitlistStatusChanged(status: WaitlistStatus) {}
    fun onVideoDeviceChanged(device: DyteVideoDevice) {}
    fun onStageStatusUpdated(status: ParticipantType) {}
    fun updateStatus(status: ParticipantType) {}
    fun setWaitlisted(status: ParticipantType) {}
}

/** Joining and leaving the room. */
interface RoomEventListener {
    fun onMeetingInitCompleted() {}
    fun onMeetingInitFailed(exception: Exception) {}
    fun onMeetingRoomJoinStarted() {}
    fun onMeetingRoomJoinCompleted() {}
    fun onMeetingRoomJoinFailed(exception: Exception) {}
    fun onMeetingRoomLeft() {}
    fun onMeetingEnded() {}
    fun onRoomInfo(roomInfo: RoomInfo) {}
    fun onStateChanged(state: ParticipantType) {}
    fun onBroadcastMessage(type: String, payload: Map<String, Any>) {}

    /** Routes a join event to the callback for it. */
    fun onRoomEvent(event: MeetingRoomEvent) = when (event) {
        is MeetingRoomEvent.Joining -> onMeetingRoomJoinStarted()
        is MeetingRoomEvent.Joined -> onMeetingRoomJoinCompleted()
        is MeetingRoomEvent.JoinFailed -> onMeetingRoomJoinFailed(event.exception)
    }
}

typealias RoomListener = RoomEventListener

/** The host's side of the waiting room. */
interface WaitlistListener {
    fun onPeerAdded(participant: WaitlistedParticipant) {}
    fun onPeerRemoved(participant: WaitlistedParticipant) {}
    fun onPeerUpdated(participant: WaitlistedParticipant) {}
    fun onPeerRejected(participant: WaitlistedParticipant) {}
}

typealias WaitlistEventsListener = WaitlistListener

typealias ParticipantEventsListener = listener.DyteListener

// Listeners of the feature modules (chat, polls, plugins, recording, stage, livestream).
interface ChatEventsListener : ChatListener {
    fun onNewChatMessage(message: waitlist.ChatMessage) {}
    fun onChatUpdates(messages: List<waitlist.ChatMessage>) {}
    override fun onMessageAdded(message: waitlist.ChatMessage) = onNewChatMessage(message)
    override fun onMessagesChanged(messages: List<waitlist.ChatMessage>) = onChatUpdates(messages)
}

/** Hears the chat controller's messages. */
interface ChatListener {
    fun onMessageAdded(message: waitlist.ChatMessage) {}
    fun onMessagesChanged(messages: List<waitlist.ChatMessage>) {}
}
interface PluginEventsListener {
    fun onPluginMessage(plugin: plugin.MeetingPlugin, eventName: String, data: Any?) {}
}
interface PollEventsListener
interface RecordingEventsListener {
    fun onRecordingStarted() {}
    fun onRecordingEnded() {}
    fun onRecordingStateUpdated(recordingState: controllers.RecordingState) {}
    fun onRecordingStopError(e: Exception) {}
}
interface StageEventsListener
interface LiveStreamEventsListener

/** Hears the audio module's events ("onAudioDeviceChanged", "WiredHeadset", ...). */
interface InCallEventListener {
    fun handleEvent(event: String?, data: Any?)
}
