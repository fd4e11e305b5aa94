package com.galridex.reader.entities;

/** A trending hashtag (without its "#") and how many posts carry it. */
public class TrendsFeedItem {
    private final String trendLabel;
    private final int trendCount;

    public TrendsFeedItem(String trendLabel, int trendCount) {
        this.trendLabel = trendLabel;
        this.trendCount = trendCount;
    }

    public String getTrendLabel() { return trendLabel; }
    public int getTrendCount() { return trendCount; }
}
