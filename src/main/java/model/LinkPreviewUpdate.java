package model;

/** The link previews of a message, worked out by the server after it was sent. */
public class LinkPreviewUpdate {
    private String messageUuid;
}
