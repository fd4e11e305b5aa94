package com.galridex.reader.onboarding.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.InstituteUserLoginActivity;
import com.galridex.reader.activity.SSOActivity;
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
 * Email and password login. The credentials are stored, ApiClient.doLogin signs in with them,
 * and on success the user's profile is loaded and the learner goes where the caller's extras say,
 * as on the sibling login and sign-up screens: a course's page (COURSE_WEB_URL) through Home, the
 * billing form for a ready cart, back to the book, cart or checkout prompt that sent them, else
 * Home on the tab in GO_TO_TAB. An organisation whose settings turn on instituteLogin also offers
 * its institutes' login; one that allows sign-up (IS_SIGN_UP) offers CreateNewAccountActivity. An
 * organisation with single sign-on (ssoEnabled) has its learners log in on its page (SSOActivity).
 */
public class LoginActivity extends AppCompatActivity {

    private EditText emailView;
    private EditText passwordView;
    private TextView errorView;
    private ProgressBar progressBar;
    private Button loginButton;
    private boolean backToPrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        emailView = findViewById(R.id.email);
        passwordView = findViewById(R.id.password);
        errorView = findViewById(R.id.login_error);
        progressBar = findViewById(R.id.progress_bar);
        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(v -> attemptLogin());
        emailView.setText(getIntent().getStringExtra("EMAIL_ID"));
        // a cart or checkout prompt (CartHelper, CheckoutHelper) sent this guest: the login goes back to it
        backToPrompt = AppUtils.cartRedirect || AppUtils.loginFromCheckout;
        AppUtils.cartRedirect = AppUtils.loginFromCheckout = false;
        // an organisation with single sign-on logs its learners in on its own page, as its sign-up does
        if (SessionUtility.getInstance(this).getBoolean("ssoEnabled", false)) {
            startActivity(new Intent(this, SSOActivity.class).putExtras(getIntent())
                    .putExtra("URL", SessionUtility.getInstance(this).getString("ssoLoginUrl")));
            finish();
            return;
        }
        // an organisation whose learners log in through their institute (email or CLID)
        View instituteLogin = findViewById(R.id.institute_login);
        instituteLogin.setVisibility(SessionUtility.getInstance(this).getBooleanSetting("instituteLogin", false) ? View.VISIBLE : View.GONE);
        instituteLogin.setOnClickListener(v -> {
            startActivity(new Intent(this, InstituteUserLoginActivity.class).putExtras(getIntent()));
            finish();
        });
        View signUp = findViewById(R.id.sign_up);
        signUp.setVisibility(getIntent().getBooleanExtra("IS_SIGN_UP", false) ? View.VISIBLE : View.GONE);
        signUp.setOnClickListener(v -> {
            startActivity(new Intent(this, CreateNewAccountActivity.class).putExtras(getIntent()));
            finish();
        });
        String error = getIntent().getStringExtra("ERROR_MESSAGE");
        if (TextUtils.isEmpty(error))
            error = SessionUtility.getInstance(this).getLoginError();
        showError(error);
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    private void attemptLogin() {
        String email = emailView.getText().toString().trim();
        String password = passwordView.getText().toString();
        if (email.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailView.setError(getString(R.string.invalid_email));
            return;
        }
        if (password.isEmpty()) {
            passwordView.setError(getString(R.string.empty_password));
            return;
        }
        showError("");
        progressBar.setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);
        new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email, password);
    }

    private class LoginTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... credentials) {
            SessionUtility session = SessionUtility.getInstance(LoginActivity.this);
            ApplicationLevel app = ApplicationLevel.getInstance();
            session.saveLoginSession(credentials[0], credentials[1], "", "", "", "");
            try {
                ApiClient.doLogin();
                if (!app.getSessionId().isEmpty()) {
                    ApiResponse response = ApiClient.get("/user/getById", new HashMap<>());
                    if (response != null && response.getStatusCode() == 200) {
                        session.saveUserJson(response.getBody());
                        session.setLoginError("");
                        return true;
                    }
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
            session.clearSession();
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressBar.setVisibility(View.GONE);
            loginButton.setEnabled(true);
            if (success) {
                Intent intent = getIntent();
                if (AppUtils.isHomeScreenActive)
                    HomeActivity.shouldReload = true;
                if (intent.hasExtra("COURSE_WEB_URL")) {
                    startActivity(utils.AppUtils.createIntent(LoginActivity.this).putExtra("COURSE_WEB_URL", intent.getStringExtra("COURSE_WEB_URL")));
                } else if ("true".equals(intent.getStringExtra("IS_CART_READY"))) {
                    startActivity(new Intent(LoginActivity.this, BillingDetailsActivity.class));
                } else if (!intent.getBooleanExtra("BOOK_ENTITY_FLAG", false) && !backToPrompt) {
                    Intent home = new Intent(LoginActivity.this, HomeActivity.class);
                    home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    home.putExtra("GO_TO_TAB", intent.getStringExtra("GO_TO_TAB"));
                    // a live session's page that sent the guest here is opened again over Home
                    home.putExtra("source", intent.getStringExtra("source")).putExtra("sourceId", intent.getStringExtra("sourceId"));
                    if ("ORDER_DETAILS".equals(intent.getStringExtra("GO_TO_TAB")))
                        home.putExtras(intent).putExtra("IS_FROM_LOGIN_REGISTER", true);
                    startActivity(home);
                }
                finish();
            } else {
                showError(getString(R.string.login_failed));
            }
        }
    }
}
