/*
 * Lets the user redeem a coupon or credit code with the server, in one of two modes chosen by the
 * IS_WALLET intent extra. onCreate sets up the views and the progress-button animation.
 * onApplyClicked checks the input and the network before it calls redeemCoupon. redeemCoupon runs
 * an AsyncTask that posts the code, turns the JSON reply into a message and shows that message in
 * a dialog. The couponAplied flag is set in the background step and read by the dialog's OK
 * button, which decides whether the screen closes: in wallet mode the outcome goes back to the
 * caller through setResult, otherwise a successful redemption restarts HomeActivity.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.razir.progressbutton.ProgressButtonKt;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.home.activities.HomeActivity;
import com.spbmacademy.courses.R;

import kotlin.Unit;

import common.AppUtils;
import app.common.SessionUtility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tabs.StoreTab;

import api.client.ApiClient;
import api.client.ApiResponse;

public class RedeemCouponActivity extends AppCompatActivity {

    View couponContainer;
    private ApplicationLevel applicationLevel;
    private SessionUtility userSession;
    private EditText couponEditText;
    private Button applyButton;
    /**
     * Set to true by doInBackground when the server reports success, and cleared in the dialog's
     * OK handler, so it only describes the most recent redemption.
     */
    private boolean couponAplied = false;
    /**
     * Chooses the hint, the messages, the endpoint and how the screen closes; it is read once from
     * the intent in onCreate and defaults to false.
     */
    private boolean isWallet = false;
    private AlertDialog.Builder dialogBuilder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_coupon);
        this.applicationLevel = ApplicationLevel.getInstance();
        couponContainer = findViewById(R.id.coupom_container);
        couponEditText = (EditText) findViewById(R.id.redeemCoupanEditText);
        applyButton = (Button) findViewById(R.id.applyCouponButton);

        applyButton.setText(applicationLevel.getLocalizedString(R.string.apply,"apply"));
        couponEditText.setHint(applicationLevel.getLocalizedString(R.string.accesscodeenter,"accesscodeenter"));

        // Registers the button with the progress-button library, whose showProgress and
        // hideProgress redeemCoupon later uses on this same button.
        ProgressButtonKt.bindProgressButton(this, applyButton);

        ProgressButtonKt.attachTextChangeAnimator(applyButton);
        // This attachment sets 200 ms fade-in and fade-out times for text changes on the button.
        ProgressButtonKt.attachTextChangeAnimator(applyButton, it -> {
            it.setFadeInMills(200L);
            it.setFadeOutMills(200L);
            return Unit.INSTANCE;
        });


        userSession = SessionUtility.getInstance(this);

        if (getIntent().hasExtra("IS_WALLET")) {
            isWallet = getIntent().getBooleanExtra("IS_WALLET", false);
        }
        // This runs after the default hint has been set, so wallet mode replaces it with the
        // credit-code hint.
        if (isWallet) {
            couponEditText.setHint(applicationLevel.getLocalizedString(R.string.enter_credit_code, "enter_credit_code"));
        }

        applyButton.setOnClickListener(view -> onApplyClicked(view));
    }

    /**
     * An empty field shows a mode-specific toast, and no network shows a toast while the button
     * stays enabled; only a non-empty code with a network disables the button, so further taps
     * cannot start a second request.
     */
    private void onApplyClicked(View view) {
        final String couponCode = couponEditText.getText().toString();
        if (couponCode.length() > 0) {
            if (AppUtils.isNetworkAvailable(RedeemCouponActivity.this)) {
                applyButton.setEnabled(false);
                redeemCoupon(couponCode);
            } else {
                Toast.makeText(RedeemCouponActivity.this, applicationLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_LONG).show();
            }
        } else {
            if (isWallet) {
                Toast.makeText(RedeemCouponActivity.this, applicationLevel.getLocalizedString(R.string.enter_credit_code_msg, "enter_credit_code_msg"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(RedeemCouponActivity.this, applicationLevel.getLocalizedString(R.string.enter_access_code_msg, "enter_access_code_msg"), Toast.LENGTH_LONG).show();
            }
        }

    }

    private void redeemCoupon(final String code) {
        new AsyncTask<Void, Void, String>() {
            // Stays empty if the request or the parsing fails, and the dialog then shows an empty
            // message.
            String message = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                applyButton.setPressed(true);
                ProgressButtonKt.showProgress(applyButton, it -> {
                    it.setProgressColor(Color.WHITE);
                    it.setGravity(2);
                    return Unit.INSTANCE;
                });

                applyButton.setEnabled(false);
            }

            @Override
            protected String doInBackground(Void... params) {
                // This default is kept if the post throws; its empty body then makes new
                // JSONObject throw JSONException, which leaves message empty.
                ApiResponse apiResponse = new ApiResponse("", AppUtils.DEFAULT_STATUS);

                Map<String, String> couponMap = new HashMap<String, String>();

                // v1 is used unless the session uses the v2 API, and the credit-code endpoint is
                // only reachable on v2. For example, wallet mode on v1 still posts to
                // v1/coupans/code.
                String url = "v1/coupans/code";
                if (userSession.useV2Api()) {
                    url = "v2/coupans/code";
                    if (isWallet) {
                        url = "creditcodes/redeem";
                    }
                }
                couponMap.put("code", code);

                try {
                    apiResponse = ApiClient.post(url, couponMap);
                } catch (IllegalStateException | IOException ex) {
                    ex.printStackTrace();
                }

                try {
                    JSONObject jobj = new JSONObject(apiResponse.getBody());

                    // Only the string "false" counts as failure; the error text prefers "error"
                    // over "message", and neither key leaves message empty. Any other value is
                    // treated as success, and a missing "response" key throws into the catch
                    // below.
                    if (jobj.getString("response").equals("false")) {
                        if (jobj.has("error")) {
                            message = jobj.getString("error");
                        } else if (jobj.has("message")) {
                            message = jobj.getString("message");
                        }
                    } else {
                        if (isWallet) {
                            message = applicationLevel.getLocalizedString(R.string.redeem_coupon_success_msg, "redeem_coupon_success_msg");
                        } else {
                            message = applicationLevel.getLocalizedString(R.string.access_code_success_msg, "access_code_success_msg");
                        }
                        couponAplied = true;
                    }


                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                return message;
            }

            @Override
            protected void onPostExecute(String message) {
                super.onPostExecute(message);

                applyButton.setEnabled(true);
                ProgressButtonKt.hideProgress(applyButton, applicationLevel.getLocalizedString(R.string.apply, "apply"));
                // The focused view supplies the window token needed to hide the soft keyboard;
                // when nothing has focus the keyboard is left alone.
                View view = RedeemCouponActivity.this.getCurrentFocus();

                if (view != null) {
                    InputMethodManager inputManager = (InputMethodManager) RedeemCouponActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                couponEditText.setText("");
                couponEditText.setFocusable(true);

                applyButton.setPressed(false);
                applyButton.setEnabled(true);
                // The dialog cannot be cancelled, so the only way out is OK, and that handler is
                // the single place that acts on couponAplied.
                dialogBuilder = new AlertDialog.Builder(RedeemCouponActivity.this).setTitle("").setMessage(message).setCancelable(false)
                        .setPositiveButton(applicationLevel.getLocalizedString(us.zoom.core.R.string.ok, "ok"), (dialog, id) -> {
                            if (couponAplied) {
                                // Cleared first, so a later failed attempt in the same screen does
                                // not close it.
                                couponAplied = false;
                                if (isWallet) {
                                    // Wallet callers receive result code 100 with
                                    // IS_COUPON_SUCCESS true; onBackPressed sends the same code
                                    // with false.
                                    Intent intent = new Intent();
                                    intent.putExtra("IS_COUPON_SUCCESS", true);
                                    setResult(100, intent);
                                    dialog.dismiss();
                                    finish();
                                } else {
                                    Intent intent = new Intent(RedeemCouponActivity.this, HomeActivity.class);
                                    // CLEAR_TASK together with NEW_TASK empties the back stack, so
                                    // HomeActivity becomes the only activity in its task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Opens the library tab unless the storeCourses feature is off
                                    // and the v2 API is not in use; in that case the app's default
                                    // tab is opened.
                                    String goTo = StoreTab.LIBRARY.name();
                                    if (!userSession.isFeatureEnabled("storeCourses") && !userSession.useV2Api()) {
                                        goTo = AppUtils.getDefaultTab(RedeemCouponActivity.this);
                                    }

                                    intent.putExtra("GO_TO_TAB", goTo);
                                    dialog.dismiss();
                                    finish();
                                    startActivity(intent);
                                }


                            } else {
                                dialog.dismiss();
                            }
                        });
                // Showing a dialog on a finishing or destroyed activity can fail, because its
                // window is being torn down.
                if (!RedeemCouponActivity.this.isFinishing() && !RedeemCouponActivity.this.isDestroyed()) {
                    dialogBuilder.show();
                }

            }
        }.execute(new Void[]{null, null, null});
    }

    @Override
    public void onBackPressed() {
        // In wallet mode the caller is told that no code was applied before the screen closes.
        if (isWallet) {
            Intent intent = new Intent();
            intent.putExtra("IS_COUPON_SUCCESS", false);
            setResult(100, intent);
            finish();
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Returns true without inflating anything, so the screen shows no menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }
}
