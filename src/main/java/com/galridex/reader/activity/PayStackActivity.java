/*
 * Runs a Paystack checkout for an existing order inside a WebView, then confirms the payment with
 * the server. onCreate reads the order and customer extras, formats the total and resolves the
 * currency symbol, then starts FetchPaymentUrlTask, which asks the server for an authorization URL
 * that loadCheckoutPage opens. When the page redirects to the final-checkout path, the client
 * intercepts it, takes the payment reference from the query string and hands it to
 * VerifyPaymentTask, which posts it back for verification. A confirmed payment is forwarded to
 * PostPaymentActivity; any failure shows a localized error toast and closes the screen.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import common.AppUtils;
import app.common.SessionUtility;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiClient;
import api.client.ApiResponse;

public class PayStackActivity extends BasePaymentActivity {

    private WebView webView;
    /**
     * Reference parsed from the final redirect URL on the UI thread, just before it is passed to
     * VerifyPaymentTask.
     */
    private String paymentReference;
    /**
     * Written by FetchPaymentUrlTask on its background thread and read in its onPostExecute, which
     * runs only after doInBackground has returned.
     */
    private String authorizationUrl;
    private ProgressBar progressBar;
    private int itemCount;
    private String orderId;
    /**
     * totalAmount is already formatted to two decimals in onCreate, so the success message and
     * SUB_TOTAL use it as is.
     */
    private String totalAmount, currencySymbol;
    private String customerName, email, phone, itemIds;
    private String promoCode, promoCodeId;
    private ApplicationLevel applicationLevel;

    {
        // Empty defaults before onCreate runs; onCreate then overwrites most of these with intent
        // extras, and getStringExtra yields null for any extra the caller did not send.
        promoCodeId = "";
        promoCode = "";
        email = "";
        phone = "";
        customerName = "";
        currencySymbol = "";
        itemIds = "";
    }


    /**
     * Gets the checkout URL for orderId and reports the outcome as the string flag "true" or
     * "false"; on "true" the page is opened, otherwise the screen closes after a toast.
     */
    private class FetchPaymentUrlTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {

            // A preset response keeps apiResponse non-null when the call throws, so the status
            // check below decides the result.
            ApiResponse apiResponse = new ApiResponse("", AppUtils.DEFAULT_STATUS);
            Map<String, String> params1 = new HashMap<>();
            try {
                apiResponse = ApiClient.get("/paystack/" + orderId + "/request/get", params1);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            // Success needs both a 200 status and a body with data.authorization_url; a missing
            // key throws JSONException and falls through to "false".
            if (apiResponse.getStatusCode() == 200) {

                try {
                    JSONObject responseObject = new JSONObject(apiResponse.getBody());
                    JSONObject jsonObject = responseObject.getJSONObject("data");
                    authorizationUrl = jsonObject.getString("authorization_url");
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result.equals("true")) {
                // The progress bar stays visible here; onPageFinished in loadCheckoutPage hides it
                // once the page has loaded.
                loadCheckoutPage(authorizationUrl);
            } else {
                Toast.makeText(PayStackActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();

                finish();
            }
        }
    }


    /**
     * Posts the payment reference to the final-checkout endpoint; it succeeds only on a 200 whose
     * body has a "response" string equal to "true".
     */
    private class VerifyPaymentTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {

            ApiResponse apiResponse = new ApiResponse("", AppUtils.DEFAULT_STATUS);
            Map<String, String> params = new HashMap<String, String>();
            // strings[0] is the reference passed to execute from shouldOverrideUrlLoading.
            params.put("reference", strings[0]);

            try {
                apiResponse = ApiClient.post("paystack/checkout/final", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject responseObject = new JSONObject(apiResponse.getBody());
                    if (responseObject.getString("response").equals("true")) {
                        return "true";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The spinner is hidden before either outcome, since both leave this screen.
            progressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                navigateToSuccess();
            } else {
                Toast.makeText(PayStackActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }


    /**
     * Clears the stored utm_params and forwards order, customer, promo and amount data to
     * PostPaymentActivity, then finishes so Back does not return to checkout. PROMO_DISCOUNT,
     * TOTAL_PAYABLE_AMOUNT and ITEMS are copied straight from the launching intent rather than
     * from fields. SUB_TOTAL joins symbol and amount, e.g. "$" and "12.50" give "$12.50".
     */
    private void navigateToSuccess() {
        SessionUtility.getInstance(this).putString("utm_params", "");
        String message = applicationLevel.getLocalizedFormat(R.string.payment_success_msg, "payment_success_msg", currencySymbol, totalAmount);
        Intent intent = new Intent(PayStackActivity.this, PostPaymentActivity.class);
        intent.putExtra("ORDER_ID", orderId);
        intent.putExtra("RESPONSE", "success");
        intent.putExtra("MESSAGE", message);
        intent.putExtra("PROMO_CODE", promoCode);
        intent.putExtra("PROMO_CODE_ID", promoCodeId);
        intent.putExtra("PROMO_DISCOUNT", getIntent().getDoubleExtra("PROMO_DISCOUNT", 0));
        intent.putExtra("TOTAL_PAYABLE_AMOUNT", getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0));
        intent.putExtra("SUB_TOTAL", currencySymbol + totalAmount);
        intent.putExtra("EMAIL_ID", email);
        intent.putExtra("NAME", customerName);
        intent.putExtra("PHONE_NUMBER", phone);
        intent.putExtra("PAYMENT_GATEWAY", "paystack");
        intent.putExtra("ITEM_COUNT", itemCount);
        intent.putExtra("ITEM_IDS", itemIds);
        intent.putExtra("ITEMS", getIntent().getParcelableArrayListExtra("ITEMS"));
        startActivity(intent);
        finish();
    }


    private void loadCheckoutPage(String url) {
        // The client is installed before loadUrl so that redirect interception is active from the
        // first navigation.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load instead of proceeding, so that page never
                // renders.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The final checkout redirect carries the payment reference as its second query parameter
                if (url.contains("s/paystack/checkout/final")) {
                    // Example: "…s/paystack/checkout/final?trxref=abc&reference=abc" splits on "&"
                    // to "reference=abc", and then on "=" to "abc".
                    String params = url.split("&")[1];
                    paymentReference = params.split("=")[1];
                    // Hiding the WebView keeps the redirect target off screen while verification
                    // runs; returning true stops the WebView from loading it.
                    webView.setVisibility(View.GONE);
                    new VerifyPaymentTask().execute(paymentReference);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setBuiltInZoomControls(true);
        // No cache, plus the cleared history and cache below, so each checkout starts without
        // leftover pages.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.loadUrl(url);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound before FetchPaymentUrlTask starts, because its onPreExecute uses
        // progressBar.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_stack);

        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        Intent intent = getIntent();
        email = intent.getStringExtra("EMAIL_ID");
        phone = intent.getStringExtra("PHONE_NUMBER");
        customerName = intent.getStringExtra("NAME");
        promoCode = intent.getStringExtra("PROMO_CODE");
        promoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        orderId = intent.getStringExtra("ORDER_ID");
        // ITEM_COUNT defaults to 1 when the caller omits it.
        itemCount = intent.getIntExtra("ITEM_COUNT", 1);
        itemIds = intent.getStringExtra("ITEM_IDS");
        applicationLevel = ApplicationLevel.getInstance();
        // "#.00" always gives two decimals but no leading zero, and it uses the device locale's
        // separator: 12.5 gives "12.50" and 0.5 gives ".50".
        totalAmount = (new DecimalFormat("#.00").format(
                intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0)));


        currencySymbol = SessionUtility.getInstance(PayStackActivity.this).getCurrencySymbol();
        // Falls back to the app's resource symbol when the session holds an empty one.
        if (currencySymbol.isEmpty()) {
            currencySymbol = getResources().getString(R.string.currency_symbol);
        }

        // Plain execute queues the task on AsyncTask's serial executor.
        new FetchPaymentUrlTask().execute();

    }
}
