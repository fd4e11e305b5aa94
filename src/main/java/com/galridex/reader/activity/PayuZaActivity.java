/*
 * Runs a card payment through a hosted gateway page inside a WebView. onCreate reads order and
 * buyer details from the launching intent and starts CheckoutTask, which posts them to the
 * backend. The response body becomes the reference that loadPaymentPage puts into a
 * self-submitting form. The gateway page reports back through the JavaScript bridge registered as
 * "PayUZA", whose cancel and complete calls start StatusTask to ask the backend for the final
 * state. Both tasks share one progress dialog field: each creates it when null and clears it when
 * done.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import common.AppUtils;
import app.common.SessionUtility;

import api.client.ApiClient;
import api.client.ApiResponse;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayuZaActivity extends BasePaymentActivity {

    WebView webView;
    private ProgressDialog progressDialog;
    /**
     * getStringExtra returns null for a missing extra, so onCreate can replace these empty
     * defaults with null.
     */
    private String email = "", phone = "", name = "", promoCode = "", promoCodeId = "";
    /**
     * totalPayable holds the amount as a two-decimal string built in onCreate, and that string is
     * sent to the backend and shown to the user.
     */
    private String orderId, totalPayable, currencySymbol = "", itemIds = "";
    private int itemCount;
    private SessionUtility session;
    private ApplicationLevel applicationLevel;

    /* Bridge exposed to the payment page as "PayUZA" */
    public class ConsumerPeerInfo {
        @JavascriptInterface
        public void cancel(String payUReference) {
            // The reference passed in by the page becomes params[0], and the action makes the task
            // post to "payuza/checkout/cancel".
            runOnUiThread(() -> new StatusTask("cancel").execute(payUReference));
        }

        @JavascriptInterface
        public void complete(String payUReference) {
            // "final" is the only action whose response body is parsed for a transaction state.
            runOnUiThread(() -> new StatusTask("final").execute(payUReference));
        }
    }

    /**
     * The result is "true", "false", "cancel", or the raw transactionState text, and onPostExecute
     * branches on it.
     */
    private class StatusTask extends AsyncTask<String, Void, String> {

        String action;
        /**
         * If the post throws, this placeholder stays, and its code is what the 200 check in
         * doInBackground compares.
         */
        ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);

        public StatusTask(String action) {
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            // A dialog still open from an earlier task is reused; onPostExecute sets the field to
            // null so the next task builds a fresh one.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PayuZaActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(applicationLevel.getLocalizedString(com.paytm.pgsdk.R.string.processing, "processing"));
            }
            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The body has two form fields: "data", holding JSON text with alias and orgId, and
            // payuReference, holding the page's reference.
            Map<String, String> postData = new HashMap<String, String>();
            JSONObject data = new JSONObject();
            try {
                data.put("alias", session.getAlias());
                data.put("orgId", applicationLevel.getOrganisationId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            postData.put("data", data.toString());
            postData.put("payuReference", params[0]);

            try {
                response = ApiClient.post("payuza/checkout/" + action, postData);
            } catch (IllegalStateException | IOException e1) {
                e1.printStackTrace();
            }

            // Any non-200 status gives "false" for both actions.
            if (response.getStatusCode() == 200) {

                if (action.equals("final")) {
                    try {
                        JSONObject responseData = new JSONObject(response.getBody());
                        // Example: successful true with state "SUCCESSFUL" gives "true";
                        // successful true with "FAILED" gives "false"; successful false, or a
                        // state such as "PROCESSING", returns that state text for the dialog.
                        if (responseData.optBoolean("successful", false) && responseData.optString("transactionState").equalsIgnoreCase("SUCCESSFUL"))
                            return "true";
                        else if (responseData.optBoolean("successful", false) && responseData.optString("transactionState").equalsIgnoreCase("FAILED"))
                            return "false";
                        else
                            return responseData.optString("transactionState");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not valid JSON counts as a failed payment.
                        return "false";
                    }

                }
                // Any 200 reply to a cancel gives "cancel", which just closes the screen.
                return "cancel";

            }
            return "false";
        }

        /**
         * Used by the neutral button of the pending-status dialog, so the activity closes only
         * after the user acknowledges it.
         */
        private void dismissAndFinish(DialogInterface dialog, int which) {
            dialog.dismiss();
            PayuZaActivity.this.finish();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog is dismissed before branching, because every branch either leaves the
            // screen or shows another dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            switch (result) {
                case "true":
                    // Stored utm_params are cleared only after a confirmed success.
                    session.putString("utm_params", "");

                    /* Mark: inform the user about success payment */
                    String msg = applicationLevel.getLocalizedFormat(R.string.payment_success_msg, "payment_success_msg", currencySymbol, totalPayable);
                    Intent postPayement = new Intent(PayuZaActivity.this, PostPaymentActivity.class);
                    postPayement.putExtra("ORDER_ID", orderId);
                    postPayement.putExtra("RESPONSE", "success");
                    postPayement.putExtra("MESSAGE", msg);
                    postPayement.putExtra("PROMO_CODE", promoCode);
                    postPayement.putExtra("PROMO_CODE_ID", promoCodeId);
                    // Discount and total are forwarded as the original doubles from the intent,
                    // not as the formatted string.
                    postPayement.putExtra("PROMO_DISCOUNT", getIntent().getDoubleExtra("PROMO_DISCOUNT", 0.0));
                    postPayement.putExtra("TOTAL_PAYABLE_AMOUNT", getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0));
                    // Symbol and formatted total are joined directly, e.g. "$" and "12.50" give
                    // "$12.50".
                    postPayement.putExtra("SUB_TOTAL", currencySymbol + "" + totalPayable);
                    postPayement.putExtra("EMAIL_ID", email);
                    postPayement.putExtra("NAME", name);
                    postPayement.putExtra("PHONE_NUMBER", phone);
                    postPayement.putExtra("PAYMENT_GATEWAY", "payuza");
                    postPayement.putExtra("ITEM_COUNT", itemCount);
                    postPayement.putExtra("ITEM_IDS", itemIds);
                    postPayement.putExtra("ITEMS", getIntent().getParcelableArrayListExtra("ITEMS"));
                    startActivity(postPayement);
                // "true" has no break, so it falls through to here and the activity finishes right
                // after starting PostPaymentActivity.
                case "cancel":
                case "false":
                    finish();
                    break;
                // Any other state opens a non-cancelable dialog titled with the state text, which
                // is empty when the key is absent.
                default:
                    new AlertDialog.Builder(PayuZaActivity.this)
                            .setTitle(result)
                            .setMessage("You will be notified, once payment status changes.")
                            .setCancelable(false)
                            .setNeutralButton(applicationLevel.getLocalizedString(us.zoom.core.R.string.ok, "ok"), (dialog, which) -> dismissAndFinish(dialog, which)).show();
                    break;
            }
        }
    }

    /**
     * Posts buyer and order fields; on a 200 reply the raw body is kept in checkoutHtml and later
     * used as the PayUReference value.
     */
    private class CheckoutTask extends AsyncTask<Void, Void, String> {

        ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
        String checkoutHtml = "";

        @Override
        protected String doInBackground(Void... params) {
            // The response is reset on each run, so a status from an earlier run is never reused.
            response = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
            Map<String, String> postData = new HashMap<String, String>();
            JSONObject data = new JSONObject();

            try {
                data.put("alias", session.getAlias());
                data.put("fname", name);
                data.put("email", email);
                data.put("mobile", phone);
                // isMobile is sent as the string "true", not as a JSON boolean.
                data.put("isMobile", "true");
                data.put("orderId", orderId);
                data.put("orgId", applicationLevel.getOrganisationId());
                // The amount goes out as the formatted string, e.g. "99.50".
                data.put("totalAmount", totalPayable);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            postData.put("data", data.toString());

            try {
                response = ApiClient.post("payuza/checkout", postData);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                checkoutHtml = response.getBody();
                return "true";
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Without a reference there is no page to load, so failure shows a toast and closes
            // the screen.
            if (result.equals("true"))
                loadPaymentPage(checkoutHtml);
			else {
                Toast.makeText(PayuZaActivity.this,
                        applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PayuZaActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(applicationLevel.getLocalizedString(R.string.initiating_payment, "initiating_payment"));
            }
            if (!progressDialog.isShowing())
                progressDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        // The fields are filled here before CheckoutTask starts, because its background thread
        // reads them.
        Intent intent = getIntent();
        email = intent.getStringExtra("EMAIL_ID");
        phone = intent.getStringExtra("PHONE_NUMBER");
        name = intent.getStringExtra("NAME");
        promoCode = intent.getStringExtra("PROMO_CODE");
        promoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        orderId = intent.getStringExtra("ORDER_ID");
        // ITEM_COUNT defaults to 1 when the extra is absent.
        itemCount = intent.getIntExtra("ITEM_COUNT", 1);
        itemIds = intent.getStringExtra("ITEM_IDS");
        // Locale.US forces a dot separator on every device, so 99.5 becomes "99.50" and never
        // "99,50".
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        totalPayable = df.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0));

        applicationLevel = ApplicationLevel.getInstance();
        session = SessionUtility.getInstance(this);
        currencySymbol = session.getCurrencySymbol();
        // Falls back to the app's resource symbol when the session holds none.
        if (currencySymbol.isEmpty())
            currencySymbol = getResources().getString(R.string.currency_symbol);

        // Checkout starts at once; the WebView stays blank until CheckoutTask calls
        // loadPaymentPage.
        new CheckoutTask().execute();
    }

    /**
     * Called only from CheckoutTask.onPostExecute after a 200 reply, with the response body as the
     * reference.
     */
    private void loadPaymentPage(String reference) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The default implementation returns false, so the gateway's redirects load inside
                // this WebView rather than in a browser.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge applies to pages loaded after this call, which includes the gateway page the
        // form navigates to.
        webView.addJavascriptInterface(new ConsumerPeerInfo(), "PayUZA");

        String siteEndPoint = "https://secure.payu.co.za/rpp.do";
        // With GET, the hidden input is sent as the PayUReference query parameter.
        String method = "GET";

        // Auto-submitting form that redirects to the gateway with the reference
        final String form = String.format("<form id='form1' action='%s' method='%s'>", siteEndPoint, method);
        // htmlEncode escapes quotes and angle brackets, so a reference containing ' cannot break
        // out of the value attribute.
        final String input = String.format("<input name='PayUReference' type='hidden' value='%s' />", TextUtils.htmlEncode(reference));
        // The body's onload submits the form, so the gateway opens without any tap from the user.
        final String html = "<html><head><meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\"></head><body onload='form1.submit()'>" + form + input + "</form>Redirecting to payment gateway...</body></html>";

        // Remote WebView debugging is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // A null base URL loads the inline HTML as a local page, and the form then navigates to
        // the gateway.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

}
