package model;

/** A file sent with a chat message: where it was uploaded (bucketKey), its kind, name and size. */
public class FileAttachment {
    private String bucketKey;
    private String type;
    private String title;
    private Long size;
    private String thumbnail;
    private Long duration;

    public String getBucketKey() {
        return bucketKey;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public Long getSize() {
        return size;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public Long getDuration() {
        return duration;
    }
}
