package com.galridex.reader.activity;

/**
 * A SCORM package's page (URL, titled TITLE) in a web view.
 */
public class ScormActivity extends WebviewActivity {
}
