/*
 * Builds a form from the session's profile config for each isPartOfMyCourses field still missing
 * from the stored user profile, and posts the answers to the user's profile endpoint. onCreate
 * inflates a spinner, radio group, file-upload row or text box per field and tags each with the
 * field key. validateFields later finds those views by tag, collects values into JSON, and either
 * alerts about missing required fields or hands the JSON to saveProfile. File fields go through
 * pickImage, onActivityResult and uploadImage, which share pendingFieldKey, pendingImageView and
 * uploadedFileNames. A missing required field turns canSkip off, which hides Skip and blocks back
 * navigation.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.home.activities.HomeActivity;
import com.spbmacademy.courses.R;

import app.common.AnalyticsLogger;
import common.AppUtils;
import app.common.SessionUtility;

import api.client.ApiClient;
import api.client.ApiResponse;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompleteMyCourseUserDetailsActivity extends AppCompatActivity {

    /**
     * Parent of every generated field row; validateFields searches it with findViewWithTag, which
     * returns the first match, so each key should be tagged on one view only.
     */
    private LinearLayout innerContainer;
    /**
     * Set by pickImage and read after the picker returns; together with pendingFieldKey it holds
     * the file field whose Upload button was last tapped, so only one pick can be pending at a
     * time.
     */
    private ImageView pendingImageView;
    private String pendingFieldKey;
    private ApplicationLevel application;
    /**
     * Starts true and is turned off in onCreate by a missing required field; onBackPressed reads
     * it, and so does the code that shows or hides Skip.
     */
    private boolean canSkip = true;
    private SessionUtility userSession;
    private RequestManager imageLoader;
    /**
     * Shared by saveProfile and uploadImage; each task creates it only when null, so a dialog left
     * in the field is reused with the message it was built with.
     */
    public ProgressDialog progressDialog;
    /**
     * Maps a file field key to the fileName the upload endpoint returned; validateFields sends
     * this server name, not the local file name shown in the text box.
     */
    private HashMap<String, String> uploadedFileNames = new HashMap<>();
    /**
     * Set in onCreate when the config holds at least one isPartOfMyCourses field; when it is
     * false, validateFields goes straight to saving an empty JSON object.
     */
    private boolean hasProfileFields = false;

    private void onSubmitClicked(View view) {
        validateFields();
    }

    private void onUploadClicked(String key, ImageView imgView, View view) {
        pickImage(key, imgView);
    }

    /**
     * Opens the dialog on today's date and writes the chosen date back as text, since date fields
     * are made unfocusable and take no typing.
     */
    private void showDatePicker(EditText dateEditText, View view) {
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

        // Date Picker Dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                (view1, year1, monthOfYear, dayOfMonth1) -> setFormattedDate(dateEditText, view1, year1, monthOfYear, dayOfMonth1), year, month, dayOfMonth);
        datePickerDialog.show();
    }

    /**
     * Builds a year-month-day string by hand: the picker's month is zero-based, so one is added,
     * and single-digit parts get a leading zero, e.g. month 2 and day 7 become "03" and "07".
     */
    private static void setFormattedDate(EditText dateEditText, DatePicker datePicker, int year, int month, int day) {
        String monthFormat = "";
        String dayFormat = "";
        int tempMonth = month + 1;
        if (tempMonth < 10) {
            monthFormat = "0";
        }
        monthFormat = monthFormat + tempMonth;

        if (day < 10) {
            dayFormat = "0";
        }
        dayFormat = dayFormat + day;

        String date = year + "-" + monthFormat + "-" + dayFormat;
        dateEditText.setText(date);
    }

    /**
     * Goes through onBackPressed so skipping shares the canSkip gate and the flags set for
     * HomeActivity.
     */
    private void onSkipClicked(View view) {
        onBackPressed();
    }

    /**
     * Walks the same config fields as onCreate and reads each one's view by its key tag; fields
     * already in the profile have no view, match no branch below and are left out of the JSON.
     */
    private void validateFields() {
        JSONObject userDataJson = new JSONObject();
        try {
            if (hasProfileFields) {
                StringBuilder fieldNames = new StringBuilder("");
                JSONArray userProfileFields = userSession.getProfileConfig().getJSONArray("userProfileFields");
                for (byte i = 0; i < userProfileFields.length(); i++) {
                    JSONObject jsonObj = userProfileFields.getJSONObject(i);
                    if (jsonObj.optBoolean("isPartOfMyCourses", false)) {
                        boolean isRequired = jsonObj.optBoolean("isRequired", false);
                        String key = jsonObj.getString("key");

                        View view = innerContainer.findViewWithTag(jsonObj.getString("key"));

                        // File rows are EditTexts too, so this check has to come before the plain
                        // EditText branch; the value sent is the server file name saved by
                        // uploadImage.
                        if ((view instanceof EditText) && jsonObj.has("type") && jsonObj.getString("type").equalsIgnoreCase("file")) {
                            if (((EditText) view).getText().length() > 0 || uploadedFileNames.containsKey(key)) {
                                String value = uploadedFileNames.get(key);
                                userDataJson.put(key, value);
                            } else if (isRequired) {
                                fieldNames.append(", ");
                                fieldNames.append(jsonObj.getString("displayName"));
                            }
                        } else if (view instanceof EditText) {
                            EditText editText = (EditText) view;
                            if (editText.getText().length() > 0) {
                                CharSequence value = editText.getText();
                                userDataJson.put(key, value);
                            } else if (isRequired) {
                                fieldNames.append(", ");
                                fieldNames.append(jsonObj.getString("displayName"));
                            }
                        } else if (view instanceof Spinner) {
                            Spinner spinner = (Spinner) view;
                            // The spinner counts as unanswered when its selection reads the same
                            // as the field's displayName; when the field is optional, that text is
                            // sent as the value.
                            if (isRequired && spinner.getSelectedItem().toString().equalsIgnoreCase(jsonObj.getString("displayName"))) {
                                fieldNames.append(", ");
                                fieldNames.append(jsonObj.getString("displayName"));
                            } else {
                                String value = spinner.getSelectedItem().toString();
                                userDataJson.put(key, value);
                            }
                        } else if (view instanceof RadioGroup) {
                            RadioGroup radioGroup = (RadioGroup) view;
                            // getCheckedRadioButtonId gives -1 when nothing is checked, so the
                            // lookup finds no button and the field counts as empty.
                            RadioButton radioButton = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                            if (radioButton != null) {
                                String value = radioButton.getText().toString();
                                userDataJson.put(key, value);
                            } else if (isRequired) {
                                fieldNames.append(", ");
                                fieldNames.append(jsonObj.getString("displayName"));
                            }
                        }
                    }
                }
                // Each missing required field adds ", name", so two gaps give ", Name, City", and
                // substring(1) drops the leading comma, leaving " Name, City" for the alert.
                if (fieldNames.length() != 0) {
                    StringBuilder alertMessage = new StringBuilder(application.getLocalizedFormat(R.string.please_enter_post_parameter, "please_enter_post_parameter", fieldNames.substring(1)));
                    AppUtils.showAlertDialog(this, application.getLocalizedString(R.string.error, "error"), alertMessage.toString());
                    // Returning here stops the save until every required field is filled.
                    return;
                }
            }
        } catch (JSONException e) {
            // A malformed config entry is only logged; saving still goes ahead with whatever was
            // collected before it.
            e.printStackTrace();
        }
        saveProfile(userDataJson.toString());
    }


    /**
     * Posts the JSON as the userData form value to the current user's profile endpoint on a
     * background thread, and reports the outcome as the string "true" or "false".
     */
    private void saveProfile(final String profileJson) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... urls) {

                String jsonString = null;
                ApiResponse apiResponse = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
                Map<String, String> nameValuePairs = new HashMap<>();
                nameValuePairs.put("userData", profileJson);
                try {
                    // If the post throws, apiResponse keeps the placeholder built above, and its
                    // default status code decides the result.
                    apiResponse = ApiClient.post("/users/" + application.getUserId() + "/profile", nameValuePairs);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only an exact 200 counts as saved; any other status, including other 2xx codes,
                // reports failure.
                if (apiResponse.getStatusCode() == 200) {
                    jsonString = "true";
                } else {
                    jsonString = "false";
                }

                return jsonString;
            }

            @Override
            protected void onPostExecute(String result) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Hides the keyboard of whichever view has focus, if there is one.
                View view = CompleteMyCourseUserDetailsActivity.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                if (result.equals("true")) {
                    Toast.makeText(CompleteMyCourseUserDetailsActivity.this, application.getLocalizedString(R.string.profile_updated_msg, "profile_updated_msg"), Toast.LENGTH_LONG).show();
                    try {
                        // The local profile is updated only after the server accepted it; since
                        // onCreate skips keys already in the profile, these fields are not rebuilt
                        // the next time the form opens.
                        userSession.saveUserProfile(profileJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Tells HomeActivity to reload; unlike back or skip, this leaves
                    // skippedProfileDetails unset.
                    HomeActivity.shouldRefresh = true;
                    finish();
                } else {
                    Toast.makeText(CompleteMyCourseUserDetailsActivity.this, application.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AnalyticsLogger.logScreen("UserSignUpActivity", "Task onPreExecute ");
                // The dialog is made non-cancelable, so it cannot be dismissed while the request
                // runs.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(CompleteMyCourseUserDetailsActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(application.getLocalizedString(R.string.saving, "saving"));
                }

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }.execute(null, null, null);

    }

    private void pickImage(String key, ImageView imgView) {
        // The key and view are stored before the permission check, so they are set even when only
        // the permission request is made; the picker opens only when the permissions are already
        // held.
        pendingFieldKey = key;
        pendingImageView = imgView;
        String perms[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // From SDK 33, the list checked and requested is POST_NOTIFICATIONS in place of
        // WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= 33) {
            // request a single permission
            perms = new String[]{Manifest.permission.POST_NOTIFICATIONS};
        }
        if (!AppUtils.hasPermissions(CompleteMyCourseUserDetailsActivity.this, perms)) {
            ActivityCompat.requestPermissions(CompleteMyCourseUserDetailsActivity.this, perms, 1);
        } else {
            Intent photoPickerIntent = new Intent();
            photoPickerIntent.setType("image/*");
            photoPickerIntent.setAction(Intent.ACTION_PICK);
            // Uses request code 0; onActivityResult does not check it, so any OK result is treated
            // as a picked image.
            startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bitmap selectedImage = null;
        String wholeID = "";
        if (resultCode == RESULT_OK) {
            if (data.getData() != null) {
                Uri filePath = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(filePath, filePathColumn, null, null, null);
                int columnIndex = -1;
                String picturePath = "";
                if (cursor != null) {
                    columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    picturePath = cursor.getString(columnIndex);
                    cursor.close();

                    if (picturePath != null && picturePath.length() > 0) {
                        // The last path segment becomes the upload file name, e.g.
                        // ".../DCIM/cam.jpg" gives "cam.jpg".
                        wholeID = picturePath.substring(picturePath.lastIndexOf("/") + 1);
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode reads only the image size, so the sample size can be
                        // chosen without loading the full bitmap.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(picturePath, options);
                        int scaleFactor = AppUtils.calculateInSampleSize(options, 120, 120);

                        // The cap keeps the decode at no less than one eighth of each side, e.g. a
                        // 4000 px wide image decodes to 500 px, even when a larger factor would
                        // get nearer 120 px.
                        if (scaleFactor > 8) {
                            scaleFactor = 8;
                        }

                        options.inSampleSize = scaleFactor;
                        options.inJustDecodeBounds = false;

                        selectedImage = BitmapFactory.decodeFile(picturePath, options);
                    }
                }

                String imgType = getContentResolver().getType(data.getData());

                // Both a decoded bitmap and a name are required; the bitmap is recompressed at
                // quality 100, and those bytes, not the original file, are uploaded.
                if (selectedImage != null && !wholeID.isEmpty()) {
                    if (pendingFieldKey != null && pendingFieldKey.length() > 0) {
                        byte[] b = AppUtils.compressBitmap(selectedImage, 100);
                        uploadImage(pendingFieldKey, wholeID, imgType, b);
                    }
                }
            }

            // An OK result whose path could not be read or decoded ends here with the
            // unsupported-file message; a cancelled pick shows nothing.
            if (selectedImage == null) {
                Toast.makeText(CompleteMyCourseUserDetailsActivity.this, application.getLocalizedString(R.string.unsupported_file_alert, "unsupported_file_alert"), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With canSkip off, back is swallowed, and the activity stays open until a successful save
        // calls finish.
        if (canSkip) {
            HomeActivity.skippedProfileDetails = true;
            HomeActivity.shouldRefresh = true;
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_my_course_user_details);

        application = ApplicationLevel.getInstance();
        userSession = SessionUtility.getInstance(getApplicationContext());
        imageLoader = Glide.with(this);
        innerContainer = findViewById(R.id.inner_container);
        Button submitButton = (Button) findViewById(R.id.submit_button);
        Button skipButton = (Button) findViewById(R.id.skip_button);
        submitButton.setText(application.getLocalizedString(com.paytm.pgsdk.R.string.submit, "submit"));
        skipButton.setText(application.getLocalizedString(R.string.skip, "skip"));
        submitButton.setOnClickListener(this::onSubmitClicked);

        try {
            // Needs a stored profile JSON to compare against; a parse failure jumps to the catch
            // below and leaves only the rows already added, with Skip shown if canSkip is still
            // true.
            JSONObject userProfileData = new JSONObject(userSession.getUserProfile());
            JSONObject userProfileDescriptiveConfig = userSession.getProfileConfig();
            if (userProfileDescriptiveConfig.has("userProfileFields")) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                JSONArray userProfileFields = userProfileDescriptiveConfig.getJSONArray("userProfileFields");
                LinearLayout.LayoutParams linearLayoutrParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, getResources().getInteger(R.integer.login_screen_editbox_width)), AppUtils.dpToPx(this, 40));
                linearLayoutrParams.setMargins(0, 25, 0, 0);

                for (byte i = 0; i < userProfileFields.length(); i++) {
                    JSONObject jsonObj = userProfileFields.getJSONObject(i);
                    if (jsonObj.optBoolean("isPartOfMyCourses", false)) {
                        hasProfileFields = true;
                        String key = jsonObj.getString("key");
                        // Only keys absent from the stored profile get a view, so the form asks
                        // just for missing data.
                        if (!userProfileData.has(key)) {
                            // Here a field without an isRequired flag counts as required and hides
                            // Skip, while validateFields treats the same missing flag as optional.
                            if (jsonObj.optBoolean("isRequired", true)) {
                                canSkip = false;
                            }

                            if (jsonObj.has("type") && jsonObj.getString("type").equalsIgnoreCase("list")) {
                                // Items come from AppUtils.buildSpinnerItems using the displayName
                                // and listValues; the tag goes on the inner spinner, which is the
                                // view validateFields looks up.
                                LinearLayout spinnerContainer = (LinearLayout) inflater.inflate(R.layout.dynamic_spinner, null);
                                spinnerContainer.setLayoutParams(linearLayoutrParams);
                                Spinner spinner = spinnerContainer.findViewById(R.id.list_spinner);
                                spinner.setTag(key);
                                List<String> list = AppUtils.buildSpinnerItems(jsonObj.getString("displayName"), jsonObj.getJSONArray("listValues"));

                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner.setAdapter(dataAdapter);
                                innerContainer.addView(spinnerContainer);
                            } else if (jsonObj.has("type") && jsonObj.getString("type").equalsIgnoreCase("radio")) {
                                LinearLayout radioGroupContainer = (LinearLayout) inflater.inflate(R.layout.dynamic_radio_button_container, null);
                                LinearLayout.LayoutParams layoutRparam = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, getResources().getInteger(R.integer.login_screen_editbox_width)), ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutRparam.setMargins(10, 25, 0, 0);
                                radioGroupContainer.setLayoutParams(layoutRparam);
                                TextView radioButtonLabel = radioGroupContainer.findViewById(R.id.radio_button_label);
                                radioButtonLabel.setText(jsonObj.getString("displayName"));
                                RadioGroup radioGroup = radioGroupContainer.findViewById(R.id.radio_group);
                                radioGroup.setTag(key);
                                JSONArray listValues = jsonObj.getJSONArray("listValues");
                                for (int j = 0; j < listValues.length(); j++) {
                                    RadioButton radioButton = new RadioButton(this);
                                    // Each button gets a generated id so the RadioGroup can track
                                    // the checked one and validateFields can resolve it through
                                    // getCheckedRadioButtonId.
                                    radioButton.setId(View.generateViewId());
                                    radioButton.setText(listValues.getString(j));
                                    radioGroup.addView(radioButton);
                                }

                                innerContainer.addView(radioGroupContainer);
                            } else if (jsonObj.has("type") && jsonObj.getString("type").equalsIgnoreCase("file")) {
                                LinearLayout dynamicLengthFileUploadScreen = (LinearLayout) inflater.inflate(R.layout.dynamic_file_upload_container, null);
                                LinearLayout.LayoutParams linearLayoutrParams1 = new LinearLayout.LayoutParams(AppUtils.dpToPx(CompleteMyCourseUserDetailsActivity.this, getResources().getInteger(R.integer.login_screen_editbox_width)), ViewGroup.LayoutParams.WRAP_CONTENT);
                                linearLayoutrParams1.setMargins(0, 25, 0, 20);
                                dynamicLengthFileUploadScreen.setLayoutParams(linearLayoutrParams1);

                                ImageView imgView = dynamicLengthFileUploadScreen.findViewById(R.id.img_file);
                                EditText label = dynamicLengthFileUploadScreen.findViewById(R.id.upload_button_label);
                                Button button = dynamicLengthFileUploadScreen.findViewById(R.id.dynamic_upload_button);
                                label.setHint(jsonObj.getString("displayName"));
                                // The tag sits on the label EditText, not the button, so
                                // validateFields sees the row as an EditText of type file and
                                // uploadImage can write the chosen file name into it.
                                label.setTag(key);
                                button.setText(application.getLocalizedString(R.string.upload, "upload"));
                                // The lambda captures key and this row's ImageView, so each Upload
                                // button fills its own row.
                                button.setOnClickListener(view -> onUploadClicked(key, imgView, view));
                                innerContainer.addView(dynamicLengthFileUploadScreen);
                            } else {
                                View layout = inflater.inflate(R.layout.dynamic_edit_text, null);
                                final EditText editText = (EditText) layout.findViewById(R.id.edit_text_view);
                                editText.setHint(jsonObj.getString("displayName"));
                                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                editText.setLayoutParams(layoutParams);
                                editText.setTag(key);
                                // Only "number" gets numeric input; every other type, date
                                // included, uses plain text input.
                                if (jsonObj.optString("type").equalsIgnoreCase("number")) {
                                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                } else {
                                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                }

                                if (jsonObj.optString("type").equalsIgnoreCase("date")) {
                                    // Date fields cannot be focused or typed into; a tap opens the
                                    // picker instead.
                                    editText.setFocusable(false);
                                    editText.setOnClickListener(view -> showDatePicker(editText, view));
                                }
                                innerContainer.addView(layout);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        skipButton.setOnClickListener(this::onSkipClicked);

        // Skip is shown or hidden only after the loop, because any missing required field may have
        // turned canSkip off.
        if (canSkip) {
            skipButton.setVisibility(View.VISIBLE);
        } else {
            skipButton.setVisibility(View.GONE);
        }
    }

    /**
     * Uploads the bytes to the field's upload endpoint, stores the returned server file name under
     * the field key, and shows a preview loaded from the server.
     */
    public void uploadImage(final String key, final String fileName, final String imgType, final byte[] fileBytes) {
        new AsyncTask<Void, Void, String>() {
            String previousFileName;

            @Override
            protected String doInBackground(Void... urls) {
                String jsonString = "false";
                ApiResponse apiResponse;
                HashMap<String, String> meta = new HashMap<>();

                try {
                    // The path carries the field key, not the user id, and meta is sent empty.
                    apiResponse = ApiClient.uploadFile("/users/" + key + "/uploadField", meta, fileBytes, fileName,
                            imgType);
                    if (apiResponse.getStatusCode() == 200) {
                        JSONObject json = new JSONObject(apiResponse.getResponseBody());
                        // Read only on a 200 response; a missing fileName or bad JSON throws, is
                        // caught below, and reports failure.
                        previousFileName = json.getString("fileName");
                        jsonString = "true";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return jsonString;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    // Clearing the field makes the next task build a fresh dialog with its own
                    // message.
                    progressDialog = null;
                }
                if (!result.equalsIgnoreCase("true")) {
                    Toast.makeText(CompleteMyCourseUserDetailsActivity.this, application.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                } else {
                    uploadedFileNames.put(key, previousFileName);
                    EditText editText = innerContainer.findViewWithTag(key);
                    // Filling the label makes the field non-empty for validateFields.
                    editText.setText(fileName);

                    if (pendingImageView != null) {
                        // The auth query is joined with "&" when the name already carries a "?v="
                        // query and with "?" otherwise, e.g. "a.jpg" becomes
                        // "a.jpg?authToken=...".
                        previousFileName += previousFileName.contains("?v=") ? "&authToken=" : "?authToken=";
                        previousFileName += application.getSessionId() + "&userId=" + application.getUserId() + "&orgId="
                                + application.getOrganisationId() + "&mobile=mobile";
                        String imageUrl = ApiClient.BASE_URL + "profile/images/" + previousFileName;
                        // Integer.MIN_VALUE is the value of Glide's original-size constant, so the
                        // preview loads at the image's own size rather than the view's.
                        RequestBuilder requestBuilder = (RequestBuilder) imageLoader.load(imageUrl).transition(DrawableTransitionOptions.withCrossFade()).override(Integer.MIN_VALUE);
                        requestBuilder.into(pendingImageView);
                        pendingImageView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AnalyticsLogger.logScreen("UpdateprofilePicTask", "Task onPreExecute ");
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(CompleteMyCourseUserDetailsActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(application.getLocalizedString(R.string.updating, "updating"));
                }

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

        }.execute(null, null, null);
    }

    /**
     * Used only to seed the date dialog with today's date; every showDatePicker call overwrites
     * them.
     */
    private int year;
    private int month;
    private int dayOfMonth;

}
