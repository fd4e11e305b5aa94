package com.galridex.reader.entities;

/** One of the user's subscriptions or memberships: course, plan, status, dates and cover. */
public class SubscriptionEntity {

    private String title;
    private int paidCount;
    private String plan;
    private String status;
    private boolean memv1;
    private String subscriptionId;
    private String nextBillingDate;
    private String date;
    private String thumbnailUrl;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public void setPaidCount(int paidCount) { this.paidCount = paidCount; }
    public String getPlan() { return plan; }
    public void setPlan(String plan) { this.plan = plan; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public boolean isMemv1() { return memv1; }
    public void setMemv1(boolean memv1) { this.memv1 = memv1; }
    public String getSubscriptionId() { return subscriptionId; }
    public void setSubscriptionId(String subscriptionId) { this.subscriptionId = subscriptionId; }
    public String getNextBillingDate() { return nextBillingDate; }
    public void setNextBillingDate(String nextBillingDate) { this.nextBillingDate = nextBillingDate; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
}
