package com.galridex.reader.entities;

import java.util.ArrayList;
import java.util.List;

import expandable.Parent;

/** A top-level entry of a course's table of contents (often a section label) and the items inside it. */
public class CourseTocParent implements Parent<CourseTocItem> {

    private final CourseTocItem item;
    private final List<CourseTocItem> childList = new ArrayList<>();

    public CourseTocParent(CourseTocItem item) {
        this.item = item;
    }

    public CourseTocItem getItem() {
        return item;
    }

    @Override
    public List<CourseTocItem> getChildList() {
        return childList;
    }
}
