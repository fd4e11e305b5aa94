package model;

/** The preview of a link in a chat message. */
public class LinkPreview {
    private String url;
    private String title;
}
