package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import common.AppUtils;

/**
 * Reader of a fixed-format e-book: the book's web reader page (BOOK_WEB_URL, else BOOK_ID_EXIST)
 * in a WebView under the book's title. IS_SAMPLE opens it as a preview, BOOK_DOWNLOAD_FLAG marks
 * a downloaded (offline) book.
 */
public class FixedFormatReaderActivity extends AppCompatActivity {

    public static boolean isPreview = false;
    public static boolean isOffline = false;
    public static boolean markVisitedSections = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ApplicationLevel.getInstance().isOfflineMode()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_fixed_format_reader);
        isPreview = getIntent().getBooleanExtra("IS_SAMPLE", false);
        isOffline = getIntent().getBooleanExtra("BOOK_DOWNLOAD_FLAG", false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("BOOK_TITLE"));
        }
        String webUrl = getIntent().getStringExtra("BOOK_WEB_URL");
        if (webUrl == null) {
            webUrl = getIntent().getStringExtra("BOOK_ID_EXIST");
        }
        WebView webView = findViewById(R.id.reader_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(AppUtils.getBookReaderUrl(webUrl));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
