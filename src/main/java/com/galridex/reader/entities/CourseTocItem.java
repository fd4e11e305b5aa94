package com.galridex.reader.entities;

import com.spbmacademy.courses.R;

import org.json.JSONObject;

/**
 * One entry of a course's table of contents (courses/{id}/toc): a section label or an item
 * (video, audio, pdf, article, ...), with the user's progress and its download state on this device.
 */
public class CourseTocItem {

    private String id = "";
    private String type = "";
    private String title = "";
    private String subTitle = "";
    private String activityDataJson = "";
    private String testStatus;
    private String downloadStatus = "NONE";
    private int downloadProgress;
    private boolean completed;
    private boolean newItem;
    private boolean prerequisite;
    private boolean showDownloadIcon;
    private boolean locked;
    private boolean locked2;
    private String captions;
    private String videoFiles;
    private int duration;
    private boolean forceCompletion;

    /** An entry as the server gives it; downloadable items show the download icon. */
    public static CourseTocItem fromJson(JSONObject json) {
        CourseTocItem item = new CourseTocItem();
        item.id = json.optString("_id");
        item.type = json.optString("type", "label");
        item.title = json.optString("title");
        item.subTitle = json.optString("subTitle");
        item.activityDataJson = json.optString("activityData");
        item.testStatus = json.has("testStatus") ? json.optString("testStatus") : null;
        item.completed = json.optBoolean("completed");
        item.newItem = json.optBoolean("isNew");
        item.prerequisite = json.optBoolean("prerequisite");
        item.showDownloadIcon = json.optBoolean("downloadable");
        item.locked = json.optBoolean("locked");
        item.locked2 = json.optBoolean("lockedByPrerequisite");
        // what the player needs of a video: its captions, its files by quality, its length (s), whether it must be watched to the end
        item.captions = json.optJSONArray("captions") != null ? json.optJSONArray("captions").toString() : null;
        item.videoFiles = json.optJSONObject("videoFiles") != null ? json.optJSONObject("videoFiles").toString() : null;
        item.duration = json.optInt("duration");
        item.forceCompletion = json.optBoolean("forceCompletion");
        return item;
    }

    public String getId() { return id; }
    public String getType() { return type; }
    public String getTitle() { return title; }
    public String getSubTitle() { return subTitle; }
    public String getActivityDataJson() { return activityDataJson; }
    public String getTestStatus() { return testStatus; }
    public boolean isCompleted() { return completed; }
    public boolean isNewItem() { return newItem; }
    public boolean isPrerequisite() { return prerequisite; }
    public boolean isShowDownloadIcon() { return showDownloadIcon; }
    public boolean isLocked() { return locked; }
    public boolean isLocked2() { return locked2; }
    public String getCaptions() { return captions; }
    public String getVideoFiles() { return videoFiles; }
    public int getDuration() { return duration; }
    public boolean isForceCompletion() { return forceCompletion; }
    public String getDownloadStatus() { return downloadStatus; }
    public void setDownloadStatus(String downloadStatus) { this.downloadStatus = downloadStatus; }
    public int getDownloadProgress() { return downloadProgress; }
    public void setDownloadProgress(int downloadProgress) { this.downloadProgress = downloadProgress; }

    /** The icon of the item's type. */
    public int getResourceId() {
        switch (type) {
            case "video": return R.drawable.ic_toc_video;
            case "audio": return R.drawable.ic_toc_audio;
            case "pdf": return R.drawable.ic_toc_pdf;
            default: return R.drawable.ic_toc_other;
        }
    }
}
