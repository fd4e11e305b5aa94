package com.galridex.reader.activity;

/**
 * A course's modules (COURSE_ID, or the COURSE_TOC_ITEMS given), whose entries open here when
 * tapped (CourseTocAdapter in navigable mode).
 */
public class CourseModulesDetailActivity extends CourseTocActivity2 {
}
