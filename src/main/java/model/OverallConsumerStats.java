package model;

/** A member mentioned in a chat message (or "@channel" by name). */
public class OverallConsumerStats {
    private String userUuid;
    private String name;

    public String getUserUuid() {
        return userUuid;
    }

    public String getName() {
        return name;
    }
}
