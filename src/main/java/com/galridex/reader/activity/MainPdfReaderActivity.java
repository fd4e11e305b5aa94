package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.fragments.MainPdfReaderTocFragment;

import java.io.File;

import app.common.DownloadUtils;

/**
 * Reader of a PDF e-book with its table of contents (MainPdfReaderTocFragment, from the downloaded
 * book's metadata). A section of the downloaded file (<download dir>/<userId>/<BOOK_ID_EXIST>.spk)
 * opens at its page in the PDF page screen; a book not on the device reads in its web reader page.
 */
public class MainPdfReaderActivity extends BookReaderActivity {

    private File book;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = new File(DownloadUtils.getDownloadDirectory(this) + "/" + ApplicationLevel.getInstance().getUserId()
                + "/" + getIntent().getStringExtra("BOOK_ID_EXIST") + ".spk");
        showWebReader(new MainPdfReaderTocFragment());
    }

    /** The section's id is the page it starts on. */
    public void goToSection(String sectionId) {
        if (!book.exists()) {
            showSection(sectionId);
            return;
        }
        Intent pages = new Intent(this, CoursePdfPlayerActivity.class);
        pages.putExtra("PATH", book.getPath());
        pages.putExtra("TITLE", getIntent().getStringExtra("BOOK_TITLE"));
        try {
            pages.putExtra("PAGE", Integer.parseInt(sectionId) - 1);
        } catch (NumberFormatException e) {
            pages.putExtra("PAGE", 0);
        }
        closeDrawer();
        startActivity(pages);
    }
}
