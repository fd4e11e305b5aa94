package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;

import com.galridex.applicationlevel.ApplicationLevel;

import java.io.File;

import app.common.DownloadUtils;

/**
 * Reader of a PDF e-book: the downloaded file (<download dir>/<userId>/<BOOK_ID_EXIST>.spk) opens
 * in the PDF page screen; a book not on the device opens its web reader page instead.
 */
public class MainPdfReaderActivity extends BookReaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File book = new File(DownloadUtils.getDownloadDirectory(this) + "/" + ApplicationLevel.getInstance().getUserId()
                + "/" + getIntent().getStringExtra("BOOK_ID_EXIST") + ".spk");
        if (book.exists()) {
            Intent pages = new Intent(this, CoursePdfPlayerActivity.class);
            pages.putExtra("PATH", book.getPath());
            pages.putExtra("TITLE", getIntent().getStringExtra("BOOK_TITLE"));
            startActivity(pages);
            finish();
        } else {
            showWebReader();
        }
    }
}
