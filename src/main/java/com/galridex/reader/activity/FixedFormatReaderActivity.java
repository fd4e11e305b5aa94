package com.galridex.reader.activity;

import android.os.Bundle;

/**
 * Reader of a fixed-format e-book, in its web reader page. IS_SAMPLE opens it as a preview,
 * BOOK_DOWNLOAD_FLAG marks a downloaded (offline) book.
 */
public class FixedFormatReaderActivity extends BookReaderActivity {

    public static boolean isPreview = false;
    public static boolean isOffline = false;
    public static boolean markVisitedSections = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPreview = getIntent().getBooleanExtra("IS_SAMPLE", false);
        isOffline = getIntent().getBooleanExtra("BOOK_DOWNLOAD_FLAG", false);
        showWebReader();
    }
}
