package com.galridex.reader.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.spbmacademy.courses.R;

/**
 * The organisation's single sign-on page (extra URL) in a web view. IS_CART_READY, GO_TO_TAB and
 * COURSE_WEB_URL stay in the intent for the screen the page leads to.
 */
public class SSOActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sso_login);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("URL");
        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
    }
}
