package socket

/**
 * Event ids of the edge socket. An id is its category and its number in that category; the client
 * and the meeting server stand-in both read them from here.
 */
object SocketEvents {
    fun buildId(category: Int, id: Int): Int = category * 1000 + id

    /** Media room, stage and host control (category 0). */
    enum class Event(number: Int) {
        JOIN_ROOM(0), SELF_JOIN_COMPLETE(1), PEER_JOINED_BROADCAST(2), PEER_PRODUCER_CREATE_BROADCAST(3),
        PEER_PRODUCER_TOGGLE_BROADCAST(4), PEER_PRODUCER_CLOSE_BROADCAST(5), SELECTED_PEER(6), SELECTED_PEER_DIFF(7),
        PEER_LEAVE_BROADCAST(8), GLOBAL_PEER_PIN_BROADCAST(9), MEDIA_ROOM_TERMINATION_BROADCAST(10),
        CREATE_WEBRTC_TRANSPORT(11), PRODUCE(12), CONSUME(13), TOGGLE_PRODUCER(14), CLOSE_PRODUCER(15),
        TOGGLE_CONSUMER(16), CLOSE_CONSUMER(17), RENEGOTIATE_SESSION_DESCRIPTION(18), LEAVE_ROOM(19),
        KICK_PEER(20), KICK_ALL(21), HOST_CONTROL_PEER(22), HOST_CONTROL_ALL_PEERS(23), GLOBAL_PIN_PEER(24),
        PEER_STAGE_STATUS_UPDATE(25), GET_STAGE_REQUESTS(26), GET_STAGE_PEERS(27), GRANT_STAGE_REQUEST(28),
        DENY_STAGE_REQUEST(29), JOIN_STAGE(30), LEAVE_STAGE(31), REQUEST_STAGE_ACCESS(32), CANCEL_STAGE_REQUEST(33);

        val id = buildId(0, number)
    }

    /** Room membership (category 2); chat actions are category 1. */
    enum class RoomEvent(number: Int) {
        JOIN_ROOM(0), GET_ROOM_INFO(1), GET_ALL_ADDED_PARTICIPANTS(2);

        val id = buildId(2, number)
    }

    /** Pushed to a peer that is removed (category 3). */
    enum class PeerEvent(number: Int) {
        KICK(0), KICK_ALL(1);

        val id = buildId(3, number)
    }

    /** Messages broadcast to the room (category 4). */
    enum class BroadcastEvent(number: Int) {
        BROADCAST_MESSAGE(0);

        val id = buildId(4, number)
    }
}

/** The edge event ids under the names of the older edge handlers. */
object SocketProtocol {
    enum class SocketEvents(val id: Int) {
        PEER_JOINED(socket.SocketEvents.Event.PEER_JOINED_BROADCAST.id),
        PEER_LEAVE(socket.SocketEvents.Event.PEER_LEAVE_BROADCAST.id),
        PEER_PRODUCER_CLOSE(socket.SocketEvents.Event.PEER_PRODUCER_CLOSE_BROADCAST.id),
        PRODUCER_TOGGLE(socket.SocketEvents.Event.PEER_PRODUCER_TOGGLE_BROADCAST.id),
        MEETING_ENDED(socket.SocketEvents.Event.MEDIA_ROOM_TERMINATION_BROADCAST.id),
        BROADCAST_MESSAGE(socket.SocketEvents.BroadcastEvent.BROADCAST_MESSAGE.id),
        RECORDING_STARTED(socket.SocketEvents.buildId(5, 0)),
        RECORDING_STOPPED(socket.SocketEvents.buildId(5, 1)),
        RECORDING_PAUSED(socket.SocketEvents.buildId(5, 2)),
    }
}
