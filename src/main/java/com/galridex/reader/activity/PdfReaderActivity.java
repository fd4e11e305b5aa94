package com.galridex.reader.activity;

import android.os.Bundle;

import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.PdfReaderTocFragment;

import org.json.JSONArray;

/**
 * Reader of a PDF e-book, in its web reader page, with its table of contents
 * (PdfReaderTocFragment). IS_SAMPLE opens it as a preview,
 * whose contents come from the server; otherwise they are the downloaded book's.
 */
public class PdfReaderActivity extends BookReaderActivity {

    public static boolean isPreview = false;
    public static boolean markVisitedSections = false;

    private BookEntity productInfo;
    private JSONArray sampleSectionIds = new JSONArray();
    private JSONArray chapterIds = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPreview = getIntent().getBooleanExtra("IS_SAMPLE", false);
        showWebReader(new PdfReaderTocFragment());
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
    public void goToSection(String sectionId) {
        if (isPreview && !isSampleSection(sectionId) && productInfo != null) {
            closeDrawer();
            startActivity(new android.content.Intent(this, StoreBookDetailActivity.class)
                    .putExtra("BOOK_WEB_URL", productInfo.getWebUrlId()));
            return;
        }
        showSection(sectionId);
    }

    private boolean isSampleSection(String sectionId) {
        for (int i = 0; i < sampleSectionIds.length(); i++)
            if (sampleSectionIds.optString(i).equals(sectionId))
                return true;
        return false;
    }
}
