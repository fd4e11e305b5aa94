package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.RSSItem;
import com.spbmacademy.courses.R;

/**
 * One news or blog item ("ITEM"): its title and date, and its page in a WebView. An offline item
 * ("IS_OFFLINE") shows its stored description instead of loading the page.
 */
public class NewsDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ApplicationLevel.getInstance().isOfflineMode()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_news_detail);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        RSSItem item = (RSSItem) getIntent().getSerializableExtra("ITEM");
        if (item == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.news_title)).setText(item.getTitle());
        ((TextView) findViewById(R.id.news_date)).setText(item.getPubdate());

        WebView webView = findViewById(R.id.news_web_view);
        webView.setWebViewClient(new WebViewClient());
        if (getIntent().getBooleanExtra("IS_OFFLINE", false)) {
            webView.loadDataWithBaseURL(null, item.getDescription(), "text/html", "UTF-8", null);
        } else {
            webView.loadUrl(item.getLink());
        }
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
