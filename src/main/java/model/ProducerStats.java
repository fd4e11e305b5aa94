package model;

import java.util.ArrayList;
import java.util.List;

/** A community chat message as the socket's message_sent and the messages page carry it. */
public class ProducerStats {
    private String uuid;
    private String channelUuid;
    private String message;
    private String userUuid;
    private String userName;
    private String createdAt;
    private List<Reaction> reactions = new ArrayList<>();

    public String getUuid() {
        return uuid;
    }

    public String getChannelUuid() {
        return channelUuid;
    }

    public String getMessage() {
        return message;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public String getUserName() {
        return userName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public List<Reaction> getReactions() {
        return reactions;
    }
}
