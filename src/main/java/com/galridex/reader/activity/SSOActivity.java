package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.home.activities.HomeActivity;
import com.spbmacademy.courses.R;

import org.json.JSONException;

import java.io.IOException;
import java.util.HashMap;

import api.client.ApiClient;
import api.client.ApiResponse;
import app.common.SessionUtility;
import common.AppUtils;

/**
 * The organisation's single sign-on page (extra URL) in a web view. The page sends the learner back
 * with the SSO token (?token=), which is kept for the logins; after the login the screen goes where
 * IS_CART_READY, GO_TO_TAB and COURSE_WEB_URL say.
 */
public class SSOActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sso_login);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String token = Uri.parse(url).getQueryParameter("token");
                if (token != null)
                    new Thread(() -> logIn(view, token)).start();
                return token != null;
            }
        });
        setContentView(webView);
        String url = getIntent().getStringExtra("URL");
        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        Toast.makeText(this, R.string.default_login_alert, Toast.LENGTH_SHORT).show();
        super.onBackPressed();
    }

    /** Logs in with the page's token; a refused one is dropped and the page shown again. */
    private void logIn(WebView page, String token) {
        SessionUtility session = SessionUtility.getInstance(this);
        session.putString("sso_token", token);
        ApiResponse user = null;
        try {
            ApiClient.doLogin();
            if (!ApplicationLevel.getInstance().getSessionId().isEmpty())
                user = ApiClient.get("/user/getById", new HashMap<>());
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        boolean loggedIn = user != null && user.getStatusCode() == 200;
        if (loggedIn)
            session.saveUserJson(user.getBody());
        else
            session.putString("sso_token", "");
        runOnUiThread(() -> {
            if (!loggedIn) {
                Toast.makeText(this, R.string.login_again_msg, Toast.LENGTH_LONG).show();
                page.loadUrl(getIntent().getStringExtra("URL"));
                return;
            }
            if (AppUtils.isHomeScreenActive)
                HomeActivity.shouldReload = true;
            Intent next;
            if (getIntent().hasExtra("COURSE_WEB_URL"))
                next = utils.AppUtils.createIntent(this).putExtra("COURSE_WEB_URL", getIntent().getStringExtra("COURSE_WEB_URL"));
            else if ("true".equals(getIntent().getStringExtra("IS_CART_READY")))
                next = new Intent(this, BillingDetailsActivity.class);
            else
                next = utils.AppUtils.createIntent(this).putExtra("IS_FROM_LOGIN_REGISTER", true)
                        .putExtra("GO_TO_TAB", getIntent().getStringExtra("GO_TO_TAB"));
            startActivity(next);
            finish();
        });
    }
}
