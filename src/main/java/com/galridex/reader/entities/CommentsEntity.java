package com.galridex.reader.entities;

import java.io.Serializable;

/** A comment under a discussion post. */
public class CommentsEntity implements Serializable {
    private String name, commentId, commentHtml, time, userId, profileUrl;
    private boolean isAdmin;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isAdmin() { return isAdmin; }
    public void setIsAdmin(boolean isAdmin) { this.isAdmin = isAdmin; }
    public String getCommentId() { return commentId; }
    public void setCommentId(String commentId) { this.commentId = commentId; }
    public String getCommentHtml() { return commentHtml; }
    public void setCommentHtml(String commentHtml) { this.commentHtml = commentHtml; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getProfileUrl() { return profileUrl; }
    public void setProfileUrl(String profileUrl) { this.profileUrl = profileUrl; }
}
