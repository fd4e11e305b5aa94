/*
 * Names the socket events the client sends and receives, with each constant carrying the lowercase
 * string used for it on the wire.
 */
package socket.events

/**
 * The value of every constant is its name in lower case, so a constant and its string can be
 * matched either way.
 */
enum class SocketEvent(val value: String) {
    CONNECTED("connected"),
    DISCONNECTED("disconnected"),
    EVENT_STATUS("event_status"),
    JOIN_CHANNEL("join_channel"),
    CHANNEL_JOINED("channel_joined"),

    // Message
    SEND_MESSAGE("send_message"),
    MESSAGE_SENT("message_sent"),

    // Reaction
    SEND_REACTION("send_reaction"),
    DELETE_REACTION("delete_reaction"),
    REACTION_SENT("reaction_sent"),
    REACTION_DELETED("reaction_deleted"),

    // Links
    LINKS_PREVIEW_UPDATED("links_preview_updated"),

    // Audio room
    AUDIO_ROOM_ENDED("audio_room_ended"),

    ENTITY_ACTIVITIES_STATUS("entity_activities_status"),

    CHANNEL_CREATED("channel_created"),
    CHANNEL_DELETED("channel_deleted"),
    CHANNEL_UPDATED("channel_updated"),
    ENTITY_UPDATED("entity_updated"),

    REPLIES_TOGGLED("replies_toggled"),

    //delete message
    DELETE_MESSAGE("delete_message"),
    MESSAGE_DELETED("message_deleted"),

    NONE("none");

    /**
     * The companion object declares no members, so nothing in this enum maps a raw string back to
     * a constant.
     */
    companion object
}
