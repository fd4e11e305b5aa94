/*
 * Enumerates the chat socket actions; each constant's wire id is built once at construction by
 * passing the fixed chat category and the constant's own number to SocketEvents.buildId.
 */
package app.chat.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import socket.SocketEvents;

public enum ChatAction {
    GET_MESSAGES(0),
    SEND_MESSAGE_TO_ROOM(1),
    SEND_MESSAGE_TO_PEERS(2),
    EDIT_MESSAGE(3),
    DELETE_MESSAGE(4),
    GET_PAGINATED_MESSAGES(5),
    SEND_MESSAGE_TO_CHANNEL(6),
    SEARCH_CHANNEL_MESSAGES(7),
    GET_ALL_CHAT_CHANNELS(8),
    MARK_CHANNEL_INDEX_AS_READ(9);

    private final int category = 1;

    private final int code;

    ChatAction(int id) {
        // The category field is initialized before this constructor body runs, so it already holds
        // 1 here.
        this.code = SocketEvents.INSTANCE.buildId(category, id);
    }

    /** Id combined from the chat category and this action's id. */
    public int getId() {
        return code;
    }

    private static final EnumEntries<ChatAction> LOOKUP = EnumEntriesKt.enumEntries(values());
}
