package com.galridex.reader.activity;

/**
 * A course's landing page: its table of contents (COURSE_ID), whose entries open here when tapped
 * (CourseTocAdapter in navigable mode).
 */
public class CourseLandingPageActivity extends CourseTocActivity2 {
}
