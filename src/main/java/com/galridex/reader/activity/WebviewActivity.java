package com.galridex.reader.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;

/**
 * A page of the organisation's site in a web view: the page at URL (titled TITLE), or the store
 * page of the course COURSE_WEB_URL names.
 */
public class WebviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("URL");
        String course = getIntent().getStringExtra("COURSE_WEB_URL");
        if ((url == null || url.isEmpty()) && course != null && !course.isEmpty())
            url = "https://" + ApplicationLevel.getInstance().getOrgDomainName() + "/courses/" + Uri.encode(course);
        if (getIntent().hasExtra("TITLE"))
            setTitle(getIntent().getStringExtra("TITLE"));
        if (url != null && !url.isEmpty())
            webView.loadUrl(url);
    }
}
