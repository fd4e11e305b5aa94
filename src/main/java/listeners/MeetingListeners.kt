package listeners

import controllers.MeetingRoomEvent
import controllers.ParticipantType
import participants.DyteSelfParticipant
import participants.DyteVideoDevice
import participants.Participant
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

/** The roster as the meeting's views hear it, on the main thread: joins, leaves, pins and screen shares. */
interface ParticipantListener {
    fun onParticipantJoined(participant: participants.Participant) {}
    fun onParticipantLeft(participant: participants.Participant) {}
    fun onParticipantUpdated(participant: participants.Participant) {}
    fun onParticipantRemoved(participant: participants.Participant) {}
    fun onActiveParticipantsChanged(active: List<participants.Participant>) {}

    /** What the meeting client registers for this listener: it hands each roster event on to the main thread. */
    fun relay(): ParticipantEventsListener = object : ParticipantEventsListener {
        private val main = android.os.Handler(android.os.Looper.getMainLooper())
        override fun onParticipantJoin(participant: participants.Participant) { main.post { onParticipantJoined(participant) } }
        override fun onParticipantLeave(participant: participants.Participant) { main.post { onParticipantLeft(participant) } }
        override fun onParticipantPinned(participant: participants.Participant) { main.post { onParticipantUpdated(participant) } }
        override fun onParticipantUnpinned(participant: participants.Participant) { main.post { onParticipantUpdated(participant) } }
        override fun onScreenShareStarted(participant: participants.Participant) { main.post { onParticipantUpdated(participant) } }
        override fun onScreenShareEnded(participant: participants.Participant) { main.post { onParticipantUpdated(participant) } }
        override fun onActiveParticipantsChanged(active: List<participants.Participant>) {
            main.post { this@ParticipantListener.onActiveParticipantsChanged(active) }
        }
    }
}

/** The room's join, heard on the main thread. */
interface MeetingListener : RoomEventListener {
    fun onRoomJoined() {}
    override fun onMeetingRoomJoinCompleted() {
        android.os.Handler(android.os.Looper.getMainLooper()).post { onRoomJoined() }
    }
}

/** Hands every call of a listener on to the main thread, where views may be touched; one relay a listener, so that it can be removed. */
object MainThreadRelay {
    private val main = android.os.Handler(android.os.Looper.getMainLooper())
    private val relays = HashMap<Any, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> of(listener: T, type: Class<T>): T = synchronized(relays) {
        relays.getOrPut(listener) {
            java.lang.reflect.Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
                when (method.name) {
                    "equals" -> proxy === args?.get(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    "toString" -> "main-thread relay of $listener"
                    else -> main.post { method.invoke(listener, *(args ?: emptyArray())) }.let { null }
                }
            }
        } as T
    }

    /** The relay of a listener that is being removed (the listener itself when it had none). */
    fun <T : Any> release(listener: T): T = synchronized(relays) { (relays.remove(listener) ?: listener) as T }
}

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
/** Plugins opened and closed in the room. */
interface PluginListener : PluginEventsListener {
    fun onPluginAdded(plugin: waitlist.Plugin) {}
    fun onPluginUpdated(plugin: waitlist.Plugin) {}
    fun onPluginRemoved(plugin: waitlist.Plugin) {}
}
interface PollEventsListener {
    fun onNewPoll(poll: waitlist.Poll) {}
    fun onPollUpdates(polls: MutableList<waitlist.Poll>) {}
}
typealias PollEventListener = PollEventsListener
typealias ChatEventListener = ChatEventsListener
typealias RecordingEventListener = RecordingEventsListener
interface RecordingEventsListener {
    fun onRecordingStarted() {}
    fun onRecordingEnded() {}
    fun onRecordingStateUpdated(recordingState: controllers.RecordingState) {}
    fun onRecordingStopError(e: Exception) {}
}
/** Hears the stage: this participant's place on it, the requests to come on, and who presents. */
interface StageEventsListener {
    fun onStageStatusUpdated(status: ParticipantType) {}
    fun updateStatus(status: ParticipantType) {}
    fun onStageRequestsUpdated(requests: List<Participant>) {}
    fun setStageRequests(requests: List<Participant>) {}
    fun onPresentRequestAdded(participant: Participant) {}
    fun onPresentRequestWithdrawn(participant: Participant) {}
    fun onPresentRequestRejected(participant: Participant) {}
    fun onPresentRequestClosed(participant: Participant) {}
    fun onPresentRequestAccepted() {}
    fun onParticipantStartedPresenting(participant: Participant) {}
    fun onParticipantStoppedPresenting(participant: Participant) {}
    fun onParticipantRemovedFromStage(participant: Participant) {}
    fun onRequestAccepted(participant: Participant) {}
    fun onRequestRemoved(participant: Participant) {}
    fun onRequestPending(participant: Participant) {}
    fun onAddedToStage() {}
    fun onRemovedFromStage() {}
    fun onStageStarted() {}
    fun onStageEnded() {}
    fun onGrantRequested() {}
}
interface LiveStreamEventsListener

/** Hears the audio module's events ("onAudioDeviceChanged", "WiredHeadset", ...). */
interface InCallEventListener {
    fun handleEvent(event: String?, data: Any?)
}
