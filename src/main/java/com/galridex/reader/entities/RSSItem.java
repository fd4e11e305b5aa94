package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One news or blog item, passed to NewsDetailActivity as the "ITEM" extra.
 */
public class RSSItem implements Serializable {

    private String id = "";
    private String title = "";
    private String link = "";
    private String pubdate = "";
    private String description = "";
    private String cleanRegex = "";
    private boolean cover;
    private int imgHeight;
    private int imgWidth;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPubdate() {
        return pubdate;
    }

    public void setPubdate(String pubdate) {
        this.pubdate = pubdate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCleanRegex() {
        return cleanRegex;
    }

    public void setCleanRegex(String cleanRegex) {
        this.cleanRegex = cleanRegex;
    }

    public boolean isCover() {
        return cover;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }
}
