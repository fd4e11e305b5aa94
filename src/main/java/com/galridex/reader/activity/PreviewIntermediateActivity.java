package com.galridex.reader.activity;

import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;

import java.util.List;

import app.common.CourseTocHolder;

/**
 * A sample item of a course (OPEN_ITEM) before its player: found in the course's table of
 * contents that the list kept (CourseTocHolder), shown as the server gives it.
 */
public class PreviewIntermediateActivity extends CourseAssignmentActivity {

    @Override
    protected String itemId() {
        return getIntent().getStringExtra("OPEN_ITEM");
    }

    /** The kept item's type (pdf, video, ...). */
    @Override
    protected String itemType() {
        List<CourseTocParent> toc = CourseTocHolder.getInstance(getIntent().getStringExtra("COURSE_ID")).getTocList();
        for (CourseTocParent parent : toc != null ? toc : List.<CourseTocParent>of())
            for (CourseTocItem item : parent.getChildList())
                if (item.getId().equals(itemId()))
                    return item.getType();
        return "item";
    }
}
