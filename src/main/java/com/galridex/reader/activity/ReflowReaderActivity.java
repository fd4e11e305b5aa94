package com.galridex.reader.activity;

import android.os.Bundle;

import com.galridex.reader.fragments.ReflowReaderTocFragment;

import java.util.ArrayList;

/**
 * Reader of a reflowable e-book, in its web reader page, with its table of contents
 * (ReflowReaderTocFragment). BOOK_DOWNLOAD_FLAG marks a downloaded book, whose table of contents is
 * local.
 */
public class ReflowReaderActivity extends BookReaderActivity {

    public static boolean isLocalToc = false;
    public static boolean markVisitedSections = false;
    public static String currentSectionCode = "";

    private ArrayList<String> tocTitles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLocalToc = getIntent().getBooleanExtra("BOOK_DOWNLOAD_FLAG", false);
        currentSectionCode = "";
        showWebReader(new ReflowReaderTocFragment());
    }

    /** A chapter of the current section ("<toc>" or "<toc>-<sub>"). */
    public void openChapter(String chapterPath) {
        showSection(currentSectionCode + "-" + chapterPath);
    }

    public void hideToc() {
        closeDrawer();
    }

    /** Opens a section and makes it the current one. */
    public void selectGroup(String sectionCode) {
        currentSectionCode = sectionCode;
        showSection(sectionCode);
    }

    public boolean isChapterVisited(String sectionCode) {
        return isSectionVisited(sectionCode);
    }

    public String getTocJson() {
        return loadBookMetadata();
    }

    /** The top-level entries ("<id>#<title>"), in order. */
    public void setTocTitles(ArrayList<String> tocTitles) {
        this.tocTitles = tocTitles;
    }
}
