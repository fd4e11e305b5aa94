package com.galridex.reader.activity;

import android.os.Bundle;

/**
 * Reader of a reflowable e-book, in its web reader page. BOOK_DOWNLOAD_FLAG marks a downloaded
 * book, whose table of contents is local.
 */
public class ReflowReaderActivity extends BookReaderActivity {

    public static boolean isLocalToc = false;
    public static boolean markVisitedSections = false;
    public static String currentSectionCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLocalToc = getIntent().getBooleanExtra("BOOK_DOWNLOAD_FLAG", false);
        currentSectionCode = "";
        showWebReader();
    }
}
