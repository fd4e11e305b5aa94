package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/** A store category (bs/organizations/{org}/categories/level/v2): its path, level and course count. */
public class StoreCategoryEntity implements Serializable {
    private String title = "";
    private String courseId = "";
    private String courseCoverVersion = "";
    private String defaultCover = "";
    private int count;
    private ArrayList<String> breadCrum = new ArrayList<>();
    private String queryData = "";
    private int level;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** A course of the category, whose cover stands for it. */
    public String getCourseId() {
        return courseId;
    }

    public String getCourseCoverVersion() {
        return courseCoverVersion;
    }

    public String getDefaultCover() {
        return defaultCover;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<String> getBreadCrum() {
        return breadCrum;
    }

    public void setBreadCrum(ArrayList<String> breadCrum) {
        this.breadCrum = breadCrum;
    }

    public String getQueryData() {
        return queryData;
    }

    public void setQueryData(String queryData) {
        this.queryData = queryData;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
