package com.galridex.reader.activity;

import android.os.Bundle;

import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.FixedFormatTocFragment;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reader of a fixed-format e-book, in its web reader page, with its table of contents
 * (FixedFormatTocFragment). IS_SAMPLE opens it as a preview, BOOK_DOWNLOAD_FLAG marks a downloaded
 * (offline) book.
 */
public class FixedFormatReaderActivity extends BookReaderActivity {

    public static boolean isPreview = false;
    public static boolean isOffline = false;
    public static boolean markVisitedSections = false;

    private BookEntity productInfo;
    private JSONArray sampleSectionIds = new JSONArray();
    private JSONArray chapterIds = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPreview = getIntent().getBooleanExtra("IS_SAMPLE", false);
        isOffline = getIntent().getBooleanExtra("BOOK_DOWNLOAD_FLAG", false);
        showWebReader(new FixedFormatTocFragment());
    }

    /** The book as the store describes it (a preview's). */
    public void setProductInfo(BookEntity productInfo) {
        this.productInfo = productInfo;
    }

    /** The sections a preview may open. */
    public void setSampleSectionIds(JSONArray sampleSectionIds) {
        this.sampleSectionIds = sampleSectionIds;
    }

    public void setChapterIds(JSONArray chapterIds) {
        this.chapterIds = chapterIds;
    }

    /** A preview opens only its sample sections; other sections show the store's page of the book. */
    public void goToSection(String sectionId) throws JSONException {
        if (isPreview && !isSampleSection(sectionId) && productInfo != null) {
            closeDrawer();
            startActivity(new android.content.Intent(this, StoreBookDetailActivity.class)
                    .putExtra("BOOK_WEB_URL", productInfo.getWebUrlId()));
            return;
        }
        showSection(sectionId);
    }

    private boolean isSampleSection(String sectionId) throws JSONException {
        for (int i = 0; i < sampleSectionIds.length(); i++)
            if (sampleSectionIds.getString(i).equals(sectionId))
                return true;
        return false;
    }
}
