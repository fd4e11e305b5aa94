package events

/** Server pushes of the room node, by the type string of their envelope. */
enum class InboundSocketEvent(val type: String) {
    WEB_SOCKET_PEER_JOINED("peerJoined"),
    WEB_SOCKET_PEER_LEFT("peerLeft"),
    WEB_SOCKET_SELECTED_PEERS("selectedPeers"),
    WEB_SOCKET_PEER_PINNED("peerPinned"),
    WEB_SOCKET_ACTIVE_SPEAKER("activeSpeaker"),
    WEB_SOCKET_NO_ACTIVE_SPEAKER("noActiveSpeaker"),
    WEB_SOCKET_PEER_MUTED("peerMuted"),
    WEB_SOCKET_PEER_UNMUTED("peerUnmuted"),
    WEB_SOCKET_PAUSE_CONSUMER("pauseConsumer"),
    WEB_SOCKET_CLOSE_CONSUMER("closeConsumer"),
    WEB_SOCKET_NEW_CONSUMER("newConsumer"),
    WEB_SOCKET_RESUME_CONSUMER("resumeConsumer"),
    WEB_SOCKET_KICKED("kicked"),
    WEB_SOCKET_REMOVED_FROM_STAGE("removedFromStage"),
    WEB_SOCKET_STARTED_PRESENTING("startedPresenting"),
    WEB_SOCKET_STOPPED_PRESENTING("stoppedPresenting"),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED("requestToJoinStagePeerAdded"),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_WITHDRAWN("requestToJoinStagePeerWithdrawn"),
    WEB_SOCKET_PEER_STARTED_PRESENTING("peerStartedPresenting"),
    WEB_SOCKET_PEER_STOPPED_PRESENTING("peerStoppedPresenting"),
    WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE("peerRejectedToJoinStage"),
    WEB_SOCKET_PEER_REMOVED_FROM_STAGE("peerRemovedFromStage"),
    WEB_SOCKET_PEER_ADDED_TO_STAGE("peerAddedToStage"),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_REJECTED("requestToJoinStageRejected"),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED("requestToJoinStageAccepted"),
    WEB_SOCKET_ROOM_MESSAGE("roomMessage"),
    WEB_SOCKET_MUTE_ALL_AUDIO("muteAllAudio"),
    WEB_SOCKET_MUTE_ALL_VIDEO("muteAllVideo"),
    WEB_SOCKET_DISABLE_AUDIO("disableAudio"),
    WEB_SOCKET_DISABLE_VIDEO("disableVideo"),
    WEB_SOCKET_PRODUCER_CLOSED("producerClosed"),
    WEB_SOCKET_ON_CHAT_MESSAGE("chatMessage"),
    WEB_SOCKET_ON_CHAT_MESSAGES("chatMessages"),
    WEB_SOCKET_WAITLIST_PEER_ADDED("waitlistPeerAdded"),
    WEB_SOCKET_WAITLIST_ACCEPTED("waitlistAccepted"),
    WEB_SOCKET_WAITLIST_REJECTED("waitlistRejected");

    companion object {
        fun of(type: String): InboundSocketEvent? = entries.firstOrNull { it.type == type }
    }
}

/** Requests to the room node, by the type string of their envelope. */
enum class OutboundSocketEvent(private val type: String) {
    GET_PAGE("getPage"),
    GET_ROOM_STATE("getRoomState"),
    GET_ROUTER_RTP_CAPABILITIES("getRouterRTPCapabilities"),
    JOIN_ROOM("joinRoom"),
    CREATE_WEB_RTC_TRANSPORT("createWebRtcTransport"),
    CONNECT_WEB_RTC_TRANSPORT("connectWebRtcTransport"),
    PRODUCE("produce"),
    CLOSE_PRODUCER("closeProducer"),
    UN_MUTE_SELF_AUDIO("unmuteSelfAudio"),
    MUTE_SELF_AUDIO("muteSelfAudio"),
    REQUEST_TO_JOIN_STAGE("requestToJoinStage"),
    WITHDRAW_REQUEST_TO_JOIN_STAGE("withdrawRequestToJoinStage"),
    ACCEPT_PRESENTING_REQUEST("acceptPresentingRequest"),
    REJECT_PRESENTING_REQUEST("rejectPresentingRequest"),
    START_PRESENTING("startPresenting"),
    STOP_PRESENTING("stopPresenting"),
    REMOVE_PEER_FROM_STAGE("removePeerFromStage"),
    KICK_PEER("kickPeer"),
    KICK_ALL("kickAll"),
    MUTE_PEER_AUDIO("mutePeerAudio"),
    MUTE_PEER_VIDEO("mutePeerVideo"),
    MUTE_ALL_AUDIO("muteAllAudio"),
    PIN_PARTICIPANT("pinParticipant"),
    GET_CHAT_MESSAGES("getChatMessages"),
    SEND_CHAT_MESSAGE("sendChatMessage"),
    ACCEPT_WAITLISTED_PEER("acceptWaitlistedPeer"),
    REJECT_WAITLISTED_PEER("rejectWaitlistedPeer"),
    ROOM_MESSAGE("roomMessage");

    fun type(): String = type

    companion object {
        fun of(type: String): OutboundSocketEvent? = entries.firstOrNull { it.type == type }
    }
}
