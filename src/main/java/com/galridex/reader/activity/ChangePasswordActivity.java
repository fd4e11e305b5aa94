/*
 * Lets a signed-in user change their password. Three fields are checked as the user types and
 * checked again when Save is pressed, and then the old and new passwords are posted to the server
 * off the main thread. Save copies the field text into the currentPassword and newPassword fields,
 * and the background task reads those same fields, so they must be set before submitPasswordChange
 * runs. One progress dialog is created on first use and reused after that. On HTTP 200 the new
 * password is written to the session and the screen closes; any other status, or a failed request,
 * shows a generic error toast and keeps the screen open.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import common.AppUtils;
import app.common.SessionUtility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import api.client.ApiClient;
import api.client.ApiResponse;

public class ChangePasswordActivity extends AppCompatActivity {

    private EditText currentPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    private AppCompatTextView currentPasswordError;
    private AppCompatTextView newPasswordError;
    private AppCompatTextView confirmPasswordError;

    private SessionUtility session;
    private HashMap<String, String> userDetails;
    /**
     * Snapshots of the three inputs taken when Save is pressed. They are not trimmed, so they hold
     * exactly what was typed, unlike the trimmed local copies that the validators check.
     */
    private String currentPassword = "", newPassword = "", confirmPassword = "";
    private ApplicationLevel app;
    /**
     * Created the first time a request starts and kept for the activity's life, so repeated save
     * attempts reuse one dialog.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ApplicationLevel.getInstance();
        // In offline mode FLAG_SECURE is set before the layout is inflated. This blocks
        // screenshots and hides the window content in the recent-apps list.
        if (app.isOfflineMode()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_change_password);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(app.getLocalizedString(R.string.changepassword, "changepassword"));
        }
        session = SessionUtility.getInstance(this);
        currentPasswordInput = (EditText) findViewById(R.id.current_password);
        newPasswordInput = (EditText) findViewById(R.id.new_password);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_new_password);
        Button mSavePasswordButton = (Button) findViewById(R.id.save_password_button);
        AppCompatTextView mTextViewTitle = (AppCompatTextView) findViewById(R.id.txt_title);
        AppCompatTextView txt_current_password = (AppCompatTextView) findViewById(R.id.txt_current_password);
        AppCompatTextView txt_newpassword = (AppCompatTextView) findViewById(R.id.txt_new_password);
        AppCompatTextView txt_confirmpassword = (AppCompatTextView) findViewById(R.id.repeat_new_password);


        mTextViewTitle.setText(app.getLocalizedString(R.string.changepassword, "changepassword"));
        txt_current_password.setText(app.getLocalizedString(R.string.current_password, "current_password"));
        txt_newpassword.setText(app.getLocalizedString(R.string.newpassword, "newpassword"));
        txt_confirmpassword.setText(app.getLocalizedString(R.string.confirmpassword, "confirmpassword"));
        currentPasswordInput.setHint(app.getLocalizedString(R.string.current_password, "current_password"));
        newPasswordInput.setHint(app.getLocalizedString(R.string.newpassword, "newpassword"));
        confirmPasswordInput.setHint(app.getLocalizedString(R.string.confirmpassword, "confirmpassword"));
        mSavePasswordButton.setText(app.getLocalizedString(R.string.save_changes, "save_changes"));

        currentPasswordError = (AppCompatTextView) findViewById(R.id.txt_current_password_error);
        newPasswordError = (AppCompatTextView) findViewById(R.id.txt_new_password_error);
        confirmPasswordError = (AppCompatTextView) findViewById(R.id.txt_repeat_new_password_error);

        // Each watcher re-runs its own field's validator on every edit, so an error message
        // appears or clears while typing, not only on Save.
        currentPasswordInput.addTextChangedListener(new FieldValidationWatcher(currentPasswordInput));
        newPasswordInput.addTextChangedListener(new FieldValidationWatcher(newPasswordInput));
        confirmPasswordInput.addTextChangedListener(new FieldValidationWatcher(confirmPasswordInput));

        // Only the new and confirm fields get the password input filter; the current-password
        // field accepts whatever characters the old password contains.
        newPasswordInput.setFilters(new InputFilter[]{AppUtils.getPasswordInputFilter()});
        confirmPasswordInput.setFilters(new InputFilter[]{AppUtils.getPasswordInputFilter()});

        // Method references route the clicks to onSaveClicked and onCloseClicked, so both views
        // are wired after the layout is set.
        mSavePasswordButton.setOnClickListener(
                this::onSaveClicked);

        ImageView imageViewClose = findViewById(R.id.img_close);
        imageViewClose.setOnClickListener(this::onCloseClicked);

    }

    private void submitPasswordChange() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The response starts with an empty body and the default status code. If the post
                // throws, the status check below reads that default instead of a null response.
                ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_STATUS_CODE);
                Map<String, String> reqBodyMap = new HashMap<>();
                reqBodyMap.put("oldPassword", currentPassword);
                reqBodyMap.put("newPassword", newPassword);
                try {
                    // The path is built from the user id, so user 42 posts to
                    // "/users/42/changePassword" with a body holding oldPassword and newPassword.
                    response = ApiClient.post(
                            "/users/" +
                                    app.getUserId() +
                                    "/changePassword", reqBodyMap);

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The outcome is passed to onPostExecute as the string "true" or "false", and that
                // method compares it with equals.
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) return "true";
                else
                    return "false";
            }

            @Override
            protected void onPostExecute(String result) {
                // The dialog is dismissed before any toast is shown, and only if it exists and is
                // still showing.
                if (pd != null) {
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                }
                if (result.equals("true")) {
                    // The session copy is replaced only on success, so the next change on this
                    // device compares against the new password.
                    session.savePassword(newPassword);
                    Toast.makeText(ChangePasswordActivity.this, app.getLocalizedString(R.string.password_changes_msg, "password_changes_msg"), Toast.LENGTH_LONG).show();
                    finish();

                } else {
                    Toast.makeText(ChangePasswordActivity.this, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs on the main thread before doInBackground, so the dialog is
                // visible while the request is in flight.
                if (pd == null) {
                    pd = new ProgressDialog(ChangePasswordActivity.this);
                    pd.setCancelable(false);
                    pd.setCanceledOnTouchOutside(false);
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.setMessage(app.getLocalizedString(R.string.updating_password, "updating_password"));
                }
                if (!pd.isShowing()) {
                    pd.show();
                }
            }
        }.execute(null, null, null);
    }

    private void onSaveClicked(View v) {

        // The field values are stored before validation because submitPasswordChange and the match
        // checks below read these fields, not the views.
        currentPassword = currentPasswordInput.getText().toString();
        newPassword = newPasswordInput.getText().toString();
        confirmPassword = confirmPasswordInput.getText().toString();

        // The order is current, then new, then confirm. The first failure returns, so each press
        // marks and focuses at most one field.
        if (!validateCurrentPassword()) return;
        if (!validateNewPassword()) return;
        if (!validateConfirmPassword()) return;

        // The match uses the untrimmed values while the validators trim. For example, "secret1"
        // and "secret1 " both pass validation but fail here, and the confirm field is flagged.
        if (!newPassword.equals(confirmPassword)) {
            confirmPasswordError.setVisibility(View.VISIBLE);
            confirmPasswordError.setText(app.getLocalizedString(R.string.password_mismatch_alert, "password_mismatch_alert"));
            focusView(confirmPasswordInput);
        } else {
            // The entered current password is checked against the one stored in the session
            userDetails = session.getUserSessionDetails();
            // No request is sent unless this comparison succeeds. On a mismatch the
            // current-password field shows the wrong-password message and gets focus.
            if (userDetails.get("password").equals(currentPassword)) {
                submitPasswordChange();
            } else {
                currentPasswordError.setVisibility(View.VISIBLE);
                currentPasswordError.setText(app.getLocalizedString(R.string.wrong_password, "wrong_password"));
                focusView(currentPasswordInput);
            }
        }

    }

    private void onCloseClicked(final View view) {
        // Closing through the image behaves the same as the system back action and the toolbar up
        // arrow.
        onBackPressed();
    }

    private void focusView(View view) {
        // The soft keyboard mode is changed only when the view actually takes focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Checks the confirm field in this order: not empty, then allowed characters when the session
     * enables that rule, then a minimum length of 6 after trimming. Equality with the new password
     * is checked in onSaveClicked, not here.
     */
    private boolean validateConfirmPassword() {
        String confirmPassword = confirmPasswordInput.getText().toString().trim();
        if (confirmPassword.isEmpty()) {
            confirmPasswordError.setVisibility(View.VISIBLE);
            confirmPasswordError.setText(app.getLocalizedString(R.string.validate_confirm_new_password, "validate_confirm_new_password"));
            focusView(confirmPasswordInput);
            return false;
        } else if (!session.isPasswordCharacterRuleEnabled() || AppUtils.isValidPasswordCharacters(confirmPassword)) {
            // The length is measured after trimming, so "  abc12 " becomes "abc12", which is 5
            // characters and fails.
            if (confirmPassword.length() < 6) {
                confirmPasswordError.setVisibility(View.VISIBLE);
                confirmPasswordError.setText(app.getLocalizedString(R.string.error_password_length, "error_password_length"));
                focusView(confirmPasswordInput);
                return false;
            } else {
                confirmPasswordError.setVisibility(View.GONE);
            }
        } else {
            confirmPasswordError.setVisibility(View.VISIBLE);
            confirmPasswordError.setText(app.getLocalizedString(R.string.error_password_character, "error_password_character"));
            focusView(confirmPasswordInput);
            return false;
        }

        return true;
    }

    private boolean validateCurrentPassword() {
        // Only emptiness is checked, after trimming, so "   " counts as empty. The real comparison
        // with the stored password happens in onSaveClicked.
        String currentPassword = currentPasswordInput.getText().toString().trim();
        if (currentPassword.isEmpty()) {
            currentPasswordError.setVisibility(View.VISIBLE);
            currentPasswordError.setText(app.getLocalizedString(R.string.validate_current_password, "validate_current_password"));
            focusView(currentPasswordInput);
            return false;
        }
        currentPasswordError.setVisibility(View.GONE);
        return true;
    }

    private boolean validateNewPassword() {
        String newPassword = newPasswordInput.getText().toString().trim();
        if (newPassword.isEmpty()) {
            newPasswordError.setVisibility(View.VISIBLE);
            newPasswordError.setText(app.getLocalizedString(R.string.validate_new_password, "validate_new_password"));
            focusView(newPasswordInput);
            return false;
        } else if (session.isPasswordCharacterRuleEnabled() && !AppUtils.isValidPasswordCharacters(newPassword)) {
            newPasswordError.setVisibility(View.VISIBLE);
            newPasswordError.setText(app.getLocalizedString(R.string.error_password_character, "error_password_character"));
            focusView(newPasswordInput);
            return false;
        } else if (newPassword.length() < 6) {
            newPasswordError.setVisibility(View.VISIBLE);
            newPasswordError.setText(app.getLocalizedString(R.string.error_password_length, "error_password_length"));
            focusView(newPasswordInput);
            return false;
        } else {
            newPasswordError.setVisibility(View.GONE);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The home id comes from the up arrow enabled in onCreate and is handled as a back press;
        // other items go to the superclass.
        if (i == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Re-validates the field it is attached to whenever its text changes
    private class FieldValidationWatcher implements TextWatcher {

        /**
         * The field this watcher is attached to; its id decides which validator runs.
         */
        private final View view;

        private FieldValidationWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Dispatches on the attached view's id. Because the validators call focusView on
            // failure, an invalid edit keeps focus on the field being typed in.
            int id = view.getId();
            if (id == R.id.current_password) {
                validateCurrentPassword();
            } else if (id == R.id.new_password) {
                validateNewPassword();
            } else if (id == R.id.confirm_new_password) {
                validateConfirmPassword();
            }
        }
    }

}
