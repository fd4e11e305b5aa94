package model;

/** Replies to a channel's messages were turned on or off. */
public class RepliesToggledEvent {
    private String channelUuid;
}
