package events

import state.RoomState
import zaltevio.JoinRoomModel

/** The meeting's lifecycle as the controllers hear it from each other; every callback defaults to nothing. */
interface ControllerLifecycle {
    fun onInitialize() {}
    fun onStart() {}
    fun onDestroy() {}
    fun onDisposed() {}
    fun onClosed() {}
    fun onKicked() {}
    fun onPause() {}
    fun onRoomJoined() {}
    fun onRoomJoined(webSocketJoinRoomModel: JoinRoomModel) {}
    fun onJoinRoom(webSocketJoinRoomModel: JoinRoomModel) = onRoomJoined(webSocketJoinRoomModel)
    fun onRoomStateChanged(state: RoomState) {}
    fun onMeetingEnded() {}
    fun onMeetingLeft() {}
    fun onMeetingReconnected() {}
    fun onWaitlistEntryAccepted() {}
    fun onWaitlistEntryRejected() {}
    fun disconnectMedia() {}
    fun connectToRoomNode() {}
    fun closeProducers() {}
    fun onEmit() {}
    fun onReconnecting() {}
    fun onStageJoined() {}
    fun onLivestreamJoined() {}
    fun onStageStopped() {}
    fun onStageChanged() {}
}

/** The controllers' lifecycle, as the media backend hears it. */
typealias InternalEvents = ControllerLifecycle

/** A peer whose audio changed. */
typealias ParticipantIdEvent = models.PeerAudioUpdate
