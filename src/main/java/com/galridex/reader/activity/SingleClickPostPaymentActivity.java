/*
 * Shows the confirmation screen after a completed payment, fills it from the launching intent's
 * order and user data, and reports the purchase to several analytics sinks. The continue button
 * then logs the user in, using either a password carried in the intent's user JSON or one typed
 * into the field. The login goes through LoginTask and a password reset through ResetPasswordTask.
 * Both tasks share the activity's progressDialog and email fields. On success the user goes to
 * either the profile completion screen or the home library tab, depending on
 * needsProfileCompletion.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.home.activities.HomeActivity;
import com.spbmacademy.courses.R;

import app.common.Analytics2;
import common.AppUtils;
import app.common.BundleKeys;
import common.ErrorReporter;
import app.common.SessionUtility;
import app.common.SupportConstants;
import api.client.ApiClient;
import api.client.ApiResponse;
import tabs.StoreTab;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that cannot be left with back; it ends only through finish() after a successful login.
 */
public class SingleClickPostPaymentActivity extends AppCompatActivity {

    private SessionUtility sessionManager;
    private ApplicationLevel applicationLevel;
    private ProgressDialog progressDialog;
    private EditText passwordField;
    /**
     * Set from USER_JSON in onCreate and replaced by ResetPasswordTask when the reset response
     * carries an email; used in the support text, the login request and the reset request.
     */
    String email;
    /**
     * Stays null unless USER_JSON holds a password or the user types one; being non-null at setup
     * hides the password field and the forgot-password link.
     */
    String password;
    /**
     * Starts true and is cleared in onCreate only when USER_JSON parses without a password key; it
     * picks the back-press message and where a successful login leads.
     */
    private boolean needsProfileCompletion = true;

    /**
     * super is never called, so back only shows a toast; its text depends on
     * needsProfileCompletion.
     */
    @Override
    public void onBackPressed()
    {
        if (needsProfileCompletion) {
            Toast.makeText(this, applicationLevel.getLocalizedString(R.string.complete_profile_alert, "complete_profile_alert"), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, applicationLevel.getLocalizedString(R.string.enter_password_alert, "enter_password_alert"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationLevel = ApplicationLevel.getInstance();
        // In offline mode FLAG_SECURE blocks screenshots and hides the window content in the
        // recent-apps view.
        if (applicationLevel.isOfflineMode()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_single_click_post_payment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.green_button));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(applicationLevel.getLocalizedString(R.string.payment_successful, "payment_successful"));
        }
        getWindow().setStatusBarColor(getResources().getColor(R.color.green_button_dark));
        sessionManager = SessionUtility.getInstance(this);
        TextView status = (TextView) findViewById(R.id.pos_payment_status);
        TextView supportText = (TextView) findViewById(R.id.payment_remark);
        TextView forgotPassword = (TextView) findViewById(R.id.forgot_password);
        Button continueButton = (Button) findViewById(R.id.continue_button);
        passwordField = (EditText) findViewById(R.id.password);
        TextView orderId = findViewById(R.id.orderIdText);
        TextView subTotal = findViewById(R.id.subTotalText);
        TextView subTotalLabel = findViewById(R.id.subTotalLabel);

        subTotalLabel.setText(applicationLevel.getLocalizedString(R.string.amount, "amount"));
        continueButton.setText(applicationLevel.getLocalizedString(R.string.continue_label, "continue_label"));
        forgotPassword.setHint(applicationLevel.getLocalizedString(R.string.forgotpassword, "forgotpassword"));

        // Expects extras ORDER_ID, SUB_TOTAL, MESSAGE, USER_JSON, ITEMS and TOTAL_PAYABLE_AMOUNT;
        // ITEMS must be present because its bundle is read without a null check below.
        final Intent intent = getIntent();

        String orderIdVal = intent.getStringExtra("ORDER_ID");
        orderId.setText(orderIdVal);
        subTotal.setText(intent.getStringExtra("SUB_TOTAL"));
        String msg = intent.getStringExtra("MESSAGE");
        status.setText(msg);

        // On a JSONException the fields keep their prior values: email and password stay null and
        // needsProfileCompletion stays true.
        try {
            JSONObject userJson = new JSONObject(intent.getStringExtra("USER_JSON"));

            // Prefers "email" and falls back to "userEmail"; getString throws when neither exists,
            // which lands in the catch with email left null.
            if (userJson.has("email")) {
                email = userJson.getString("email");
            } else {
                email = userJson.getString("userEmail");
            }

            // A password in the user JSON lets login run without typing, and marks the user for
            // profile completion afterwards.
            if(userJson.has("password")){
                needsProfileCompletion = true;
                password = userJson.getString("password");
            } else {
                needsProfileCompletion = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String supportEmail = sessionManager.getStringPref("supportEmailBCC");
        // An empty stored BCC address falls back to the built-in support address.
        supportEmail = (supportEmail.isEmpty()) ? SupportConstants.SUPPORT_EMAIL : supportEmail;

        // The support message is formatted with the user's email and the chosen support address as
        // its two arguments.
        String msg1 = applicationLevel.getLocalizedFormat(R.string.post_payment_support_msg2, "post_payment_support_msg2", email, supportEmail);
        supportText.setText(msg1);

        // Password is already known, so no password entry is needed
        if (password != null) {
            forgotPassword.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);
            continueButton.setText(applicationLevel.getLocalizedString(R.string.click_to_continue, "click_to_continue"));
        }

        // While the field is visible an empty entry only shows a toast; otherwise the typed text
        // replaces password. While hidden, the password from the user JSON is used unchanged.
        continueButton.setOnClickListener(view ->{
            if (passwordField.getVisibility() == View.VISIBLE) {
                if (passwordField.getText().toString().isEmpty()) {
                    Toast.makeText(SingleClickPostPaymentActivity.this, applicationLevel.getLocalizedString(R.string.please_enter_password, "please_enter_password"), Toast.LENGTH_SHORT).show();
                    return;
                }
                password = passwordField.getText().toString();
            }
            startLogin();
        });

        // The confirmation dialog starts ResetPasswordTask with the current email only when
        // online; offline, a toast is shown and the dialog stays open.
        forgotPassword.setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle(applicationLevel.getLocalizedString(R.string.reset_password, "reset_password"))
                    .setMessage(applicationLevel.getLocalizedString(R.string.resetpasswordconfmsg, "resetpasswordconfmsg"))
                    .setCancelable(true)
                    .setNegativeButton(applicationLevel.getLocalizedString(R.string.no, "no"), (dialog, which) -> dialog.dismiss()
                    )
                    .setPositiveButton(applicationLevel.getLocalizedString(R.string.yes, "yes"), (dialog, which) -> {
                                if (AppUtils.isOnline(this)) {
                                    dialog.dismiss();
                                    new SingleClickPostPaymentActivity.ResetPasswordTask().execute(email);
                                } else {
                                    Toast.makeText(this, applicationLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_LONG).show();
                                }
                            }
                    )
                    .show();
        });

        // Wraps the single ITEMS bundle in a one-element array and sends the total as text, so
        // 499.0 is passed as "499.0". Missing extras default to 0.0, false or null.
        Analytics2.INSTANCE.trackPurchase(
                new Bundle[]{intent.getBundleExtra("ITEMS")},
                sessionManager.getCurrency(),
                String.valueOf(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0)),
                null,
                orderIdVal,
                true,
                null,
                getIntent().getStringExtra(BundleKeys.INSTANCE.getMembershipId()),
                getIntent().getStringExtra(BundleKeys.INSTANCE.getCourseId()),
                getIntent().getStringExtra(BundleKeys.INSTANCE.getPackageId()),
                getIntent().getStringExtra(BundleKeys.INSTANCE.getItemPurchasedType()),
                getIntent().getDoubleExtra(BundleKeys.INSTANCE.getFinalPrice(), 0.0),
                getIntent().getDoubleExtra(BundleKeys.INSTANCE.getAmountSaved(), 0.0),
                getIntent().getBooleanExtra(BundleKeys.INSTANCE.getWalletCoinsApplied(), false),
                getIntent().getBooleanExtra(BundleKeys.INSTANCE.getPromoCodeApplied(), false),
                getIntent().getStringExtra(BundleKeys.INSTANCE.getPlanType())
        );

        // Reports the same purchase a second time as a "purchase" event carrying currency, items,
        // value and transaction id.
        Bundle params = new Bundle();
        params.putString("currency", sessionManager.getCurrency());
        params.putParcelableArray("items", new Bundle[]{intent.getBundleExtra("ITEMS")});
        params.putDouble("value", intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0));
        params.putString("transaction_id", orderIdVal);
        ErrorReporter.logEvent(SingleClickPostPaymentActivity.this, params, "purchase");

        // Only item_id, item_name and price are read from the ITEMS bundle; a missing price reads
        // as 0.0.
        Bundle itemBundle = intent.getBundleExtra("ITEMS");
        String courseId = itemBundle.getString("item_id");
        String courseName = itemBundle.getString("item_name");
        double courseValue = itemBundle.getDouble("price");
        // Builds a one-element JSON array for the Segment event; put failures are only printed,
        // leaving the array empty.
        JSONArray items = new JSONArray();
        try {
            JSONObject jo = new JSONObject();
            jo.put("courseId", courseId);
            jo.put("courseName", courseName);
            jo.put("value", courseValue);
            items.put(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The Segment event is sent only when the application flag enables it.
        if (applicationLevel.isSegmentEnabled())
            com.segment.analytics.Analytics.with(this).track("purchase_completed", new com.segment.analytics.Properties().putValue("items", items).putValue("transaction_id", orderIdVal));
    }

    /**
     * Hides the soft keyboard and runs LoginTask with the activity's email and password when
     * online; offline, it only shows a toast and sends nothing.
     */
    private void startLogin() {
        if (AppUtils.isOnline(getApplicationContext())) {
            // getCurrentFocus is null when no view holds focus, so the keyboard is hidden only
            // when there is a focused window token.
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            new SingleClickPostPaymentActivity.LoginTask().execute(email, password);
        } else {
            Toast.makeText(SingleClickPostPaymentActivity.this, applicationLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * doInBackground returns "true", "false", "403", "404" or "login", and onPostExecute maps each
     * to navigation, a toast or an alert.
     */
    private class LoginTask extends AsyncTask<String, String, String> {

        /**
         * Placeholder replaced by the login POST result and later by the profile GET result.
         */
        ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_AGENT);
        /**
         * Holds the domain-prefixed email sent to the server, or the server's userEmail when the
         * response has one; this value is passed to saveLoginDetails.
         */
        String email = "";
        String password = "";
        /**
         * errorCode and errorMessage are filled only for a 403 response.
         */
        int errorCode = 0;
        String errorMessage;
        boolean ssoLogin = false;

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            // With SSO enabled the stored SSO email is sent with an empty password and group
            // SSOTOKEN, and the passed email and password are ignored.
            if (sessionManager.getBooleanPref("ssoEnabled", false)) {
                ssoLogin = true;
                password = "";
                if (sessionManager.getSsoEmail().isEmpty()) {
                    // An empty SSO email stops before any request; "login" matches no specific
                    // case in onPostExecute, so it ends in the generic error toast.
                    return "login";
                }
                map.put("email", sessionManager.getSsoEmail());
                map.put("password", password);
                map.put("group", "SSOTOKEN");
            } else {
                email = sessionManager.getDomainPrefix() + "-" + params[0];
                sessionManager.setLastEmail(email);
                password = params[1];
                map.put("email", email);
                map.put("password", params[1]);
            }

            // Device and app metadata go with every login; pubId is added only when non-empty.
            map.put("app", "android");
            map.put("model", applicationLevel.getDeviceInfo());
            map.put("deviceId", AppUtils.getDeviceId(SingleClickPostPaymentActivity.this));
            map.put("osversion", applicationLevel.getAppVersion());
            if (sessionManager.getPubId().length() > 0)
                map.put("pubId", sessionManager.getPubId());
            try {
                // A network or state failure ends the task with "false".
                response = ApiClient.post("login", map);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return "false";
            }

            try {
                if (response.getStatusCode() == 200) {
                    JSONObject jsonObject = new JSONObject(response.getBody());
                    if (jsonObject.has("userEmail"))
                        email = jsonObject.getString("userEmail");
                    // getString throws when _id, userId or authToken is missing, which reaches the
                    // outer catch and returns "false". Values set on earlier lines remain set.
                    applicationLevel.setOrganisationId(jsonObject.getString("_id"));
                    applicationLevel.setUserId(jsonObject.getString("userId"));
                    applicationLevel.setSessionAuthToken(jsonObject.getString("authToken"));
                    // optString leaves the microservice token as an empty string when the response
                    // lacks it.
                    applicationLevel.setSessionMicroToken(jsonObject.optString("microserviceAuthToken"));
                    if (jsonObject.has("communityToken"))
                        applicationLevel.setCommunityToken(jsonObject.optString("communityToken"));
                    if (jsonObject.has("booksLastReadLocation"))
                        sessionManager.setLastReadLocation(jsonObject.getJSONObject("booksLastReadLocation").toString());
                    // downloadedBooks wins when present and is synced for the user;
                    // downloadedCourses is stored only when there are no books.
                    if (jsonObject.has("downloadedBooks")) {
                        sessionManager.setDownloadedBooks(jsonObject.getJSONArray("downloadedBooks").toString());
                        sessionManager.syncDownloadedBooks(SingleClickPostPaymentActivity.this, jsonObject.getString("userId"));
                    } else if (jsonObject.has("downloadedCourses")) {
                        sessionManager.setDownloadedCourses(jsonObject.getJSONArray("downloadedCourses").toString());
                    }
                    // For SSO the saved email is the server's userEmail, or an empty string when
                    // the response has none.
                    if (ssoLogin) {
                        if (jsonObject.has("userEmail"))
                            email = jsonObject.getString("userEmail");
                        else
                            email = "";
                    }
                    // Saves the credentials with phone defaulting to "" and the ids held by
                    // ApplicationLevel.
                    sessionManager.saveLoginDetails(email, password, jsonObject.optString("phone", ""), "", applicationLevel.getUserId(), applicationLevel.getSessionId());
                    // Runs the push-token registration on this background thread before fetching
                    // the profile; its failure does not affect the login result.
                    registerFcmToken(sessionManager.getFcmToken());
                    // The profile request is sent with an empty parameter map.
                    map.clear();
                    response = new ApiResponse("", AppUtils.DEFAULT_AGENT);
                    // An I/O failure here is only printed, so the status check below runs on the
                    // placeholder response.
                    try {
                        response = ApiClient.get("user/getById", map);
                    } catch (IllegalStateException | IOException e) {
                        e.printStackTrace();
                    }

                    // Login counts as successful only if the profile fetch also returns 200; the
                    // profile JSON is then stored in the session.
                    if (response.getStatusCode() == 200) {
                        JSONObject jsonObject2 = new JSONObject(response.getBody());
                        sessionManager.setUserJson(jsonObject2.toString());
                        return "true";

                    } else {
                        return "false";
                    }
                } else if (response.getStatusCode() == 403) {
                    errorMessage = new JSONObject(response.getBody()).getString("message");
                    errorCode = new JSONObject(response.getBody()).getInt("errorCode");
                    return "403";
                } else {
                    // Any other status maps to "404", which is shown as a wrong-password toast.
                    return "404";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (s.equals("true")) {
                Intent i;
                if (needsProfileCompletion) {
                    i = new Intent(SingleClickPostPaymentActivity.this, CompleteMyCourseUserDetailsActivity.class);
                } else {
                    i = new Intent(SingleClickPostPaymentActivity.this, HomeActivity.class);
                    i.putExtra("GO_TO_TAB", StoreTab.LIBRARY.name());
                    // NEW_TASK with CLEAR_TASK removes this screen and earlier ones from the back
                    // stack.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                startActivity(i);
                finish();
            } else if (s.equals("404")) {
                Toast.makeText(SingleClickPostPaymentActivity.this, applicationLevel.getLocalizedString(R.string.wrong_password2, "wrong_password2"), Toast.LENGTH_LONG).show();
            } else if (s.equals("403") && !isFinishing()) {
                // Only error codes 100, 101 and 102 show the server's message in an alert; other
                // codes get the generic toast.
                if (errorCode == 100 || errorCode == 101 || errorCode == 102) {
                    String title = applicationLevel.getLocalizedString(R.string.error, "error");
                    AppUtils.showAlert(SingleClickPostPaymentActivity.this, title, errorMessage);
                } else {
                    Toast.makeText(SingleClickPostPaymentActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(SingleClickPostPaymentActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Reuses an existing dialog; it cannot be cancelled by back or an outside touch while the
         * request runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(SingleClickPostPaymentActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(applicationLevel.getLocalizedString(R.string.loading, "loading"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    //ResetPasswordTask
    private class ResetPasswordTask extends AsyncTask<String, Void, String> {

        /**
         * Empty means onPostExecute substitutes the default success text.
         */
        String message = "";

        @Override
        protected String doInBackground(String... params) {
            ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_AGENT);
            Map<String, String> map = new HashMap<>();
            String api;

            // The session flag picks the v2 or v1 reset endpoint.
            if (sessionManager.isV2ResetEnabled()) {
                api = "users/resetPassword/v2";
            } else {
                api = "users/resetPassword/v1";
            }

            String email = sessionManager.getDomainPrefix() + "-" + params[0];
            map.put("email", email);
            try {
                response = ApiClient.post(api, map);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return "false";
            }

            // A 200 yields "true" even when the body fails to parse; the catch only prints the
            // error.
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getBody());

                    String status = "";
                    if (jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                    }

                    // Status "123" selects a localized message, but a "message" key in the same
                    // body overrides it because it is read afterwards.
                    if (status.equals("123")) {
                        message = applicationLevel.getLocalizedString(R.string.valid_user_alert, "valid_user_alert");
                    }

                    if (jsonObject.has("email")) {
                        // Replaces the activity's email, which later logins and the success text
                        // then use.
                        SingleClickPostPaymentActivity.this.email = jsonObject.getString("email");
                    }
                    if (jsonObject.has("message")) {
                        message = jsonObject.getString("message");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "true";
            } else {
                // Every non-200 status is reported as no such user.
                return "500";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            String title;
            String messageContent;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (s.equals("true")) {
                if (message.isEmpty()) {
                    // The default success text is formatted with the activity's current email.
                    message = applicationLevel.getLocalizedFormat(R.string.reset_password_success_msg, "reset_password_success_msg", email);
                }

                // While finishing, a toast replaces the alert and the method returns early.
                if (!isFinishing()) {
                    title = applicationLevel.getLocalizedString(R.string.reset_password, "reset_password");
                    messageContent = message;
                } else {
                    Toast.makeText(SingleClickPostPaymentActivity.this, message, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (s.equals("500")) {
                title = applicationLevel.getLocalizedString(R.string.error, "error");
                messageContent = applicationLevel.getLocalizedString(R.string.no_user_exist_msg, "no_user_exist_msg");
            } else {
                title = applicationLevel.getLocalizedString(R.string.error, "error");
                messageContent = applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong");
            }
            AppUtils.showAlert(SingleClickPostPaymentActivity.this, title, messageContent);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(SingleClickPostPaymentActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(applicationLevel.getLocalizedString(R.string.resetting_password, "resetting_password"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Registers the token synchronously on the calling thread, which is LoginTask's background
     * thread; the response is ignored and I/O errors are only printed.
     */
    private void registerFcmToken(String token) {
        Map<String, String> deviceMap = new HashMap<>();
        deviceMap.put("token", token);
        deviceMap.put("platform", "ANDROID");
        try {
            ApiClient.post("fcm/token", deviceMap);
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }
    }
}
