/*
 * Shows an institute-user login screen. On creation it fetches the organisation's institute list
 * in the background, then builds the form and shows the first institute's publisher name in the
 * spinner. The email and password fields are checked again after every edit and once more before a
 * login attempt. A valid attempt, with network available, runs a background login that stores the
 * returned tokens and ids in the application-level singleton and the session store, then fetches
 * user details before moving on. Both background tasks share one progress dialog field: each
 * creates it lazily, then dismisses it and sets it to null when done.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.spbmacademy.courses.R;

import app.common.AnalyticsLogger;
import common.AppUtils;
import app.common.SessionUtility;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiClient;
import api.client.ApiResponse;

public class InstituteUserLoginActivity extends AppCompatActivity {

    private SessionUtility userDataStore;
    /**
     * Non-empty as initialised. So attemptLogin applies its strict email-format check only when
     * this is empty, and an ID without '@' (a CLID) passes validation.
     */
    private String emailHint = "Enter Email Id or CLID";
    /**
     * Filled by InstituteListTask. Only element 0 is read: for the spinner label, the pubId sent
     * at login and the id saved with the login details.
     */
    private ArrayList<Institute> institutes = new ArrayList<>();
    private TextInputLayout emailInputLayout, passwordInputLayout;
    private Button loginButton;
    private ProgressDialog progressDialog;
    private EditText emailField, passwordField;
    ApplicationLevel applicationLevel;
    /**
     * Taken from the launching intent and handed back to LoginActivity on back press. A value of
     * "true" sends a successful login to billing.
     */
    private String cartReady;
    /**
     * When true and the cart is not ready, a successful login only finishes this screen and starts
     * no other.
     */
    private boolean bookEntityFlag;

    /**
     * Email is validated before password and each failure returns at once, so at most one field
     * error is shown per attempt. The untrimmed field text is passed on as params[0] and
     * params[1], even though validation trims it.
     */
    private void attemptLogin() {
        String userId = emailField.getText().toString();
        String password = passwordField.getText().toString();
        if (!validateEmail()) {
            return;
        }
        if (!validatePassword()) {
            return;
        }
        if (emailHint.length() == 0 && !AppUtils.isValidEmail(userId)) {
            emailInputLayout.setError(getString(R.string.valid_email_id_alert));
            focusWithKeyboard(emailField);
        } else {
            if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                // getCurrentFocus returns null when no view has focus, hence the guard before
                // hiding the keyboard.
                View v = getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                new LoginTask().execute(userId, password);
            } else {
                Toast.makeText(this, applicationLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The keyboard is forced visible only when focus was actually granted. The window keeps the
     * ALWAYS_VISIBLE soft-input mode afterwards.
     */
    private void focusWithKeyboard(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Whitespace-only input counts as empty. On success the error is cleared and the error slot
     * turned off.
     */
    private boolean validatePassword() {
        if (passwordField.getText().toString().trim().isEmpty()) {
            passwordInputLayout.setError("Please enter Password.");
            focusWithKeyboard(passwordField);
            return false;
        } else {
            passwordInputLayout.setError(null);
            passwordInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    private boolean validateEmail() {
        String email = emailField.getText().toString().trim();
        if (email.isEmpty()) {
            // Chooses the message by the hint: an empty hint gives the generic valid-email alert,
            // otherwise the hint is inserted into the "please enter" string.
            String stringTo = (emailHint.length() == 0) ? getString(R.string.valid_email_id_alert) : getString(R.string.please_enter_post_parameter, emailHint);
            emailInputLayout.setError(stringTo);
            focusWithKeyboard(emailField);
            return false;
        } else {
            emailInputLayout.setError(null);
            emailInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Reads institutes.get(0), so it must only run once the list holds at least one entry.
     * InstituteListTask calls it only on "true". The content view is set here, so there is no
     * layout while the list loads.
     */
    private void setupViews() {

        setContentView(R.layout.activity_institute_user_login);
        Intent cartIntent = getIntent();
        // getStringExtra yields null when the extra is absent, and null fails the "true".equals
        // check in LoginTask.
        cartReady = cartIntent.getStringExtra("IS_CART_READY");
        // Without the extra, the flag keeps its false default.
        if (cartIntent.hasExtra("BOOK_ENTITY_FLAG")) {
            bookEntityFlag = cartIntent.getBooleanExtra("BOOK_ENTITY_FLAG", false);
        }

        Spinner instituteSpinner = (Spinner) findViewById(R.id.institute_spinner);
        emailField = (EditText) findViewById(R.id.email_id);
        passwordField = (EditText) findViewById(R.id.password);
        CheckBox showHideCheckBox = (CheckBox) findViewById(R.id.chk_show_hide_password);
        loginButton = (Button) findViewById(R.id.login_button);
        emailInputLayout = (TextInputLayout) findViewById(R.id.input_layout_email_id);
        passwordInputLayout = (TextInputLayout) findViewById(R.id.input_layout_password);

        // The watchers rerun the validators on every edit, so an error appears as soon as a field
        // is emptied and clears once it is filled.
        emailField.addTextChangedListener(new FieldValidationWatcher(emailField));
        passwordField.addTextChangedListener(new FieldValidationWatcher(passwordField));

        // The spinner gets a single entry. Its selection is never read; login always uses the
        // first institute.
        List<String> list = new ArrayList<String>();
        list.add(institutes.get(0).getPublisherName());

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        instituteSpinner.setAdapter(dataAdapter);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        showHideCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the view now checked?
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // The posted runnable runs after the transformation change is processed and puts
                // the cursor after the last character.
                passwordField.post(new Runnable() {
                    @Override
                    public void run() {
                        passwordField.setSelection(passwordField.getText().length());
                    }
                });
            }
        });

    }

    /**
     * Goes back to LoginActivity with the same cart and book flags this screen received, then
     * finishes this one.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("IS_CART_READY", cartReady);
        intent.putExtra("BOOK_ENTITY_FLAG", bookEntityFlag);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationLevel = ApplicationLevel.getInstance();
        userDataStore = SessionUtility.getInstance(this);
        // A new instance always starts with an empty list, so the task branch runs. setupViews is
        // then called from its onPostExecute.
        if (institutes.size() == 0)
            new InstituteListTask().execute();
        else setupViews();
    }

    /**
     * Dispatches on the watched view's id, and only the after-change callback does any work.
     */
    private class FieldValidationWatcher implements TextWatcher {
        private View watchedView;

        private FieldValidationWatcher(View view) {
            watchedView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (watchedView.getId()) {
                case R.id.email_id:
                    validateEmail();
                    break;
                case R.id.password:
                    validatePassword();
                    break;
            }
        }
    }

    /**
     * doInBackground returns "true", "false", "403", "404" or null, and onPostExecute picks the
     * outcome from that. errorMessage is written on the background thread and read afterwards in
     * onPostExecute.
     */
    private class LoginTask extends AsyncTask<String, String, String> {
        ApiResponse res = new ApiResponse("", AppUtils.defaultStatus);
        String userEmail = "";
        int errorCode = 0;
        String errorMessage;
        String password = "";

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> loginParameters = new HashMap<>();
            password = params[1];
            if (params[0].indexOf('@') > 0) {
                String lid = userDataStore.getLoginIdPrefix();
                userEmail = lid + "-" + params[0];
            } else {
                userEmail = params[0];
            }
            loginParameters.put("email", userEmail);
            loginParameters.put("password", params[1]);
            loginParameters.put("app", "android");
            loginParameters.put("deviceId", AppUtils.getDeviceId(InstituteUserLoginActivity.this));
            loginParameters.put("model", applicationLevel.getDeviceInfo());
            loginParameters.put("osversion", applicationLevel.getAppVersion());
            loginParameters.put("pubId", institutes.get(0).getId());

            // An IllegalStateException keeps res at its initial value and falls through to the
            // status check. An IOException returns null, which leads to the generic error toast.
            try {
                res = ApiClient.post("login", loginParameters);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
                return null;
            }
            try {
                // A 200 body must carry userEmail, _id, userId and authToken, otherwise the
                // JSONException goes to the catch below and null is returned. The microservice and
                // community tokens are optional; optString gives "" when they are absent.
                if (res.getStatusCode() == 200) {
                    JSONObject jsonResponseObject = new JSONObject(res.getBody());
                    userEmail = jsonResponseObject.getString("userEmail");
                    AnalyticsLogger.logEvent("email>>>>>", "" + userEmail);
                    applicationLevel.setOrganisationId(jsonResponseObject.getString("_id"));
                    applicationLevel.setUserId(jsonResponseObject.getString("userId"));
                    applicationLevel.setSessionAuthToken(jsonResponseObject.getString("authToken"));
                    applicationLevel.setSessionMicroToken(jsonResponseObject.optString("microserviceAuthToken"));
                    applicationLevel.setCommunityToken(jsonResponseObject.optString("communityToken"));
                    String lastReadLocation = "";
                    if (jsonResponseObject.has("booksLastReadLocation")) {
                        lastReadLocation = jsonResponseObject.getJSONObject("booksLastReadLocation").toString();
                        userDataStore.setBooksLastReadLocation(lastReadLocation);
                    }
                    // downloadedBooks takes precedence; downloadedCourses is stored only when
                    // books are absent.
                    if (jsonResponseObject.has("downloadedBooks")) {
                        String downloadedBook = jsonResponseObject.getJSONArray("downloadedBooks").toString();
                        userDataStore.setDownloadedBooks(downloadedBook);
                        userDataStore.syncDownloadedBooks(InstituteUserLoginActivity.this, jsonResponseObject.getString("userId"));
                    } else if (jsonResponseObject.has("downloadedCourses")) {
                        String downloadedCourses = jsonResponseObject.getJSONArray("downloadedCourses").toString();
                        userDataStore.setDownloadedCourses(downloadedCourses);
                    }
                    // Saves the email returned by the server (not the typed one), the password
                    // from params[1], the phone (defaulting to ""), the first institute's id, the
                    // userId and the authToken.
                    userDataStore.saveLoginDetails(userEmail, password, jsonResponseObject.optString("phone", ""), institutes.get(0).getId(),
                            jsonResponseObject.getString("userId"), jsonResponseObject.getString("authToken"));
                    // The map is reused for the user-details request with only the email. res is
                    // reset first, so a failed GET leaves the initial status and yields "false".
                    loginParameters.clear();
                    res = new ApiResponse("", AppUtils.defaultStatus);
                    loginParameters.put("email", userEmail);
                    try {
                        res = ApiClient.get("user/get", loginParameters);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (res.getStatusCode() == 200) {
                        JSONObject userDetailObj = new JSONObject(res.getBody());
                        userDataStore.setUserDetails(userDetailObj.toString());
                        return "true";
                    } else {
                        return "false";
                    }
                } else if (res.getStatusCode() == 403) {
                    errorMessage = new JSONObject(res.getBody()).getString("message");
                    errorCode = new JSONObject(res.getBody()).getInt("errorCode");
                    return "403";
                } else {
                    return "404";
                }
            } catch (Exception je) {
                je.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if ("true".equalsIgnoreCase(s)) {
                if (AppUtils.isHomeScreenActive) {
                    HomeActivity.shouldReload = true;
                }
                Intent servicesIntent;
                if ("true".equals(cartReady)) {
                    servicesIntent = new Intent(InstituteUserLoginActivity.this, BillingDetailsActivity.class);
                    startActivity(servicesIntent);
                } else if (!bookEntityFlag) {
                    servicesIntent = new Intent(InstituteUserLoginActivity.this, HomeActivity.class);
                    servicesIntent.putExtra("IS_FROM_LOGIN_REGISTER", true);
                    startActivity(servicesIntent);
                }
                finish();
            } else if (s == "404") {
                Toast.makeText(InstituteUserLoginActivity.this, "Incorrect Email Id/CLID Or Password", Toast.LENGTH_LONG).show();
            } else if (s == "403") {
                AppUtils.showAlertDialog(InstituteUserLoginActivity.this, getString(R.string.error), errorMessage);
            } else {
                Toast.makeText(InstituteUserLoginActivity.this, getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AnalyticsLogger.logEvent("Login Task", "Task onPreExecute ");
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(InstituteUserLoginActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loading));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Fetches the institutes of the organisation id held in the application-level singleton. Each
     * data entry must have altLoginDispName, _id and publisherName, or the whole parse fails with
     * "false". Entries are appended to the shared list, and an empty result returns "false", so
     * setupViews never reads an empty list.
     */
    private class InstituteListTask extends AsyncTask<Void, String, String> {

        ApiResponse res = new ApiResponse("", AppUtils.defaultStatus);

        @Override
        protected String doInBackground(Void... voids) {

            Map<String, String> params = new HashMap<>();

            try {
                // On an exception res keeps its initial value, and that status decides the branch
                // below.
                res = ApiClient.get("bs/organizations/" + applicationLevel.getOrganisationId() + "/institutes/list", params);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (res.getStatusCode() == 200) {
                try {
                    JSONObject response = new JSONObject(res.getBody());
                    JSONArray list = response.getJSONArray("data");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject strObj = list.getJSONObject(i);
                        Institute entity = new Institute();
                        entity.setDisplayName(strObj.getString("altLoginDispName"));
                        entity.setId(strObj.getString("_id"));
                        entity.setPublisherName(strObj.getString("publisherName"));
                        institutes.add(entity);
                    }
                    return institutes.isEmpty() ? "false" : "true";

                } catch (JSONException je) {
                    je.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // On failure only a toast is shown; setupViews is not called, so no layout is set.
            if (string.equals("true")) {
                setupViews();
            } else
                Toast.makeText(InstituteUserLoginActivity.this, getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(InstituteUserLoginActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(InstituteUserLoginActivity.this.getString(R.string.loading));
            }
            if (!progressDialog.isShowing()) progressDialog.show();
        }
    }

    /**
     * Holds the three fields parsed from each institute entry.
     */
    private class Institute implements Serializable {

        String publisherName;
        String displayName;
        String id;

        public String getId() {
            return id;
        }

        public String getPublisherName() {
            return publisherName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setPublisherName(String publisherName) {
            this.publisherName = publisherName;
        }
    }
}
