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
 * What the e-book readers share: the book's title (BOOK_TITLE) with up navigation, no screenshots
 * in offline mode, and the book's web reader page (BOOK_WEB_URL, else BOOK_ID_EXIST) in a WebView.
 */
public class BookReaderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ApplicationLevel.getInstance().isOfflineMode()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("BOOK_TITLE"));
        }
    }

    protected void showWebReader() {
        setContentView(R.layout.activity_book_reader);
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
