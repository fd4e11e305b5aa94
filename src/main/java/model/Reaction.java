package model;

/** A reaction to a chat message; added tells a sent one (reaction_sent) from a deleted one. */
public class Reaction {
    private String reactionUuid;
    private String messageUuid;
    private String channelUuid;
    private String emojiName;
    private String unicode;
    private String userUuid;
    private boolean added;

    public void setAdded(boolean added) {
        this.added = added;
    }

    public boolean getAdded() {
        return added;
    }

    public void setReactionUuid(String reactionUuid) {
        this.reactionUuid = reactionUuid;
    }

    public String getReactionUuid() {
        return reactionUuid;
    }

    public String getMessageUuid() {
        return messageUuid;
    }

    public String getChannelUuid() {
        return channelUuid;
    }

    public String getUnicode() {
        return unicode;
    }

    public String getUserUuid() {
        return userUuid;
    }
}
