package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/** A post of the discussion feed with its comments; travels to the post and comment screens as "comments_data". */
public class DiscussionEntity implements Serializable {
    private String feedId, ownerId, postHtml, profileImageUrl, name, createdDate, imgUrl, courseId;
    private String courseItemTitle = "";
    private boolean pinned, isAdmin, blockedUser;
    private int imgWidth, imgHeight;
    private ArrayList<CommentsEntity> comments;

    public String getFeedId() { return feedId; }
    public void setFeedId(String feedId) { this.feedId = feedId; }
    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
    public String getPostHtml() { return postHtml; }
    public void setPostHtml(String postHtml) { this.postHtml = postHtml; }
    public String getProfileImageUrl() { return profileImageUrl; }
    public void setProfileImageUrl(String profileImageUrl) { this.profileImageUrl = profileImageUrl; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCreatedDate() { return createdDate; }
    public void setCreatedDate(String createdDate) { this.createdDate = createdDate; }
    public boolean isPinned() { return pinned; }
    public void setPinned(boolean pinned) { this.pinned = pinned; }
    public boolean isAdmin() { return isAdmin; }
    public void setIsAdmin(boolean isAdmin) { this.isAdmin = isAdmin; }
    public boolean isBlockedUser() { return blockedUser; }
    public void setBlockedUser(boolean blockedUser) { this.blockedUser = blockedUser; }
    public ArrayList<CommentsEntity> getComments() { return comments; }
    public void setComments(ArrayList<CommentsEntity> comments) { this.comments = comments; }
    public String getCourseId() { return courseId; }
    public void setCourseId(String courseId) { this.courseId = courseId; }
    public String getCourseItemTitle() { return courseItemTitle; }
    public void setCourseItemTitle(String courseItemTitle) { this.courseItemTitle = courseItemTitle; }

    /** A post's picture and its size in pixels; without a url the post has none. */
    public void setImage(String url, int width, int height) {
        imgUrl = url;
        imgWidth = width;
        imgHeight = height;
    }

    public String getImgUrl() { return imgUrl; }
    public int getImgWidth() { return imgWidth; }
    public int getImgHeight() { return imgHeight; }
}
