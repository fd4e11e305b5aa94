package com.galridex.reader.models;

import java.io.Serializable;

/** A course inside a package, as the package card previews it. */
public class CoursePackageItem implements Serializable {
    private String id = "";
    private String title = "";
    private String version = "";
    private String defaultCover = "";

    public CoursePackageItem(String id, String title, String version, String defaultCover) {
        this.id = id;
        this.title = title;
        this.version = version;
        this.defaultCover = defaultCover;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getVersion() {
        return version;
    }

    public String getDefaultCover() {
        return defaultCover;
    }
}
