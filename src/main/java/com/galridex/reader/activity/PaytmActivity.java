/*
 * Runs a Paytm transaction for an existing order through the Paytm SDK's TransactionManager.
 * onCreate resolves the merchant id from the remote payment config, per country when enabled, or
 * from a string resource. It then reads the order and customer extras, formats the total and
 * starts FetchPaytmTokenTask. That task posts to the server's init endpoint for a transaction
 * token; with both a token and a merchant id it calls startPaytmTransaction, which builds the
 * PaytmOrder and a callback URL and launches the SDK. The SDK callback reads the response code
 * and, on "01", forwards to PostPaymentActivity; other codes close the screen, with a toast for
 * TXN_FAILURE.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.paytm.pgsdk.TransactionManager;
import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import app.common.AnalyticsLogger;
import app.common.SessionUtility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiClient;
import api.client.ApiResponse;

public class PaytmActivity extends BasePaymentActivity {

    private ApplicationLevel applicationLevel;

    /**
     * Request code handed to startTransaction and compared in onActivityResult.
     */
    Integer requestCode = 2;
    private String merchantId;
    /**
     * Set by FetchPaytmTokenTask in the background and read by startPaytmTransaction, which runs
     * only after that task's onPostExecute.
     */
    private String txnToken;
    private String totalAmount, currencySymbol;

    private String customerName;
    private String email, phone, itemIds;
    private String promoCode, promoCodeId, orderId;
    private int itemCount;

    private SessionUtility userPrefs;

    {
        // Empty defaults that onCreate mostly replaces with intent extras, which are null when
        // absent.
        promoCodeId = "";
        promoCode = "";
        email = "";
        phone = "";
        customerName = "";
        currencySymbol = "";
        itemIds = "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == this.requestCode) {
        }
    }

    /**
     * Depends on userPrefs, assigned in onCreate. It clears utm_params and forwards order,
     * customer, promo and amount data to PostPaymentActivity with gateway "paytm", then finishes
     * so Back skips this screen.
     */
    private void navigateToSuccess() {
        userPrefs.putString("utm_params", "");
        String message = applicationLevel.getLocalizedFormat(R.string.payment_success_msg, "payment_success_msg", currencySymbol, totalAmount);
        Intent intent = new Intent(this, PostPaymentActivity.class);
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
        intent.putExtra("PAYMENT_GATEWAY", "paytm");
        intent.putExtra("ITEM_COUNT", itemCount);
        intent.putExtra("ITEM_IDS", itemIds);
        intent.putExtra("ITEMS", getIntent().getParcelableArrayListExtra("ITEMS"));
        startActivity(intent);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_razor_pay);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        applicationLevel = ApplicationLevel.getInstance();
         userPrefs = SessionUtility.getInstance(PaytmActivity.this);
        // Merchant id comes from the payment config, per country when that applies
        if (userPrefs.usesRemotePaymentConfig()) {
            try {
                String countryCode = userPrefs.getCountry();
                JSONObject jsonObject = userPrefs.getPaymentConfig();
                // The country block is used only when country gateways are enabled, a country is
                // known and checkoutV2 is false. For example, country "IN" reads
                // countryPG.IN.paytmMerchantId; otherwise the top-level paytmMerchantId is read. A
                // missing key leaves merchantId null, which makes FetchPaytmTokenTask abort the
                // payment.
                if (userPrefs.isCountryPaymentGatewayEnabled() && countryCode != null && !userPrefs.getBoolean("checkoutV2", false)) {
                    jsonObject = jsonObject.getJSONObject("countryPG");
                    jsonObject = jsonObject.getJSONObject(countryCode);
                }
                merchantId = jsonObject.getString("paytmMerchantId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Without remote config, the merchant id comes from the R.string.mid resource.
            merchantId = getResources().getString(R.string.mid);
        }

        Intent intent = getIntent();
        email = intent.getStringExtra("EMAIL_ID");
        phone = intent.getStringExtra("PHONE_NUMBER");
        customerName = intent.getStringExtra("NAME");
        promoCode = intent.getStringExtra("PROMO_CODE");
        promoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        orderId = intent.getStringExtra("ORDER_ID");
        itemCount = intent.getIntExtra("ITEM_COUNT", 1);
        itemIds = intent.getStringExtra("ITEM_IDS");
        currencySymbol = userPrefs.getCurrencySymbol();
        if (currencySymbol.isEmpty()) {
            currencySymbol = getResources().getString(R.string.currency_symbol);
        }

        // "0.00" with US symbols fixes a dot separator and a leading zero whatever the device
        // locale: 0.5 gives "0.50" and 1234.5 gives "1234.50". This string is the amount sent in
        // the PaytmOrder.
        totalAmount = (new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(
                intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0)));

        // Runs on the thread pool instead of AsyncTask's default serial queue.
        new FetchPaytmTokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Closes the screen; the SDK callback uses it for unsuccessful responses and for a back-press
     * cancel.
     */
    private void finishPayment() {
        finish();
    }


    /**
     * Must run only after txnToken and merchantId are set. It builds a webhook callback URL from
     * the session's organization domain and orderId, then starts the SDK transaction under
     * requestCode.
     */
    public void startPaytmTransaction() {

        SessionUtility userSession = SessionUtility.getInstance(PaytmActivity.this);
        String centerName = userSession.getOrgDomainName();
        String callbackUrl = "https://" + centerName + "/readerapi/webhook/paytm/transaction/" + orderId + "/status/get";

        PaytmOrder paytmOrder = new PaytmOrder(orderId, merchantId, txnToken, totalAmount, callbackUrl);

        TransactionManager transactionManager = new TransactionManager(paytmOrder, new PaytmPaymentTransactionCallback() {
            @Override
            public void onTransactionResponse(Bundle inResponse) {
                AnalyticsLogger.logError("onTransactionResponse", "Payment Transaction : " + inResponse);
                try {

                    // A null bundle returns at once and leaves the screen open.
                    if (inResponse == null) {
                        return;
                    }

                    String respCode, respMsg, status;
                    // The SDK result comes either as a JSON string under "response" or as flat
                    // bundle keys; both branches yield the same three values.
                    if (inResponse.containsKey("response")) {
                        JSONObject responseObject = new JSONObject(inResponse.getString("response"));
                        respCode = responseObject.getString("RESPCODE");
                        respMsg = responseObject.getString("RESPMSG");
                        status = responseObject.getString("STATUS");
                    } else {
                        respCode = inResponse.getString("RESPCODE");
                        respMsg = inResponse.getString("RESPMSG");
                        status = inResponse.getString("STATUS");
                    }

                    // Only response code "01" counts as success; every other code closes the
                    // screen.
                    if (respCode.equalsIgnoreCase("01")) {
                        navigateToSuccess();

                    } else {
                        // A toast with the gateway's RESPMSG appears only for status TXN_FAILURE;
                        // other statuses close silently.
                        if (status != null && status.equalsIgnoreCase("TXN_FAILURE")) {
                            Toast.makeText(PaytmActivity.this, respMsg, Toast.LENGTH_LONG).show();

                        }

                        finishPayment();
                    }

                } catch (JSONException e) {
                    // A malformed JSON response is only logged, and the screen stays open.
                    e.printStackTrace();
                }

            }

            @Override
            public void networkNotAvailable() {
            }

            @Override
            public void onErrorProceed(String s) {
            }

            @Override
            public void clientAuthenticationFailed(String s) {
            }

            @Override
            public void someUIErrorOccurred(String s) {
                AnalyticsLogger.logError("someUIErrorOccurred", "Payment Transaction : " + s);
            }

            @Override
            public void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl) {
            }

            @Override
            public void onBackPressedCancelTransaction() {
                finishPayment();
            }

            @Override
            public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                // A cancelled transaction shows a toast but does not finish the activity.
                Toast.makeText(getBaseContext(), "Payment Transaction Failed ", Toast.LENGTH_LONG).show();
            }
        });

        // With app invoke off, the SDK uses the web payment page set on the next line. Both
        // settings must precede startTransaction.
        transactionManager.setAppInvokeEnabled(false);
        transactionManager.setShowPaymentUrl("https://securegw.paytm.in/theia/api/v1/showPaymentPage");
        transactionManager.startTransaction(this, requestCode);
    }

    /**
     * Asks the server to initialise the Paytm checkout for orderId and stores the returned
     * transaction token.
     */
    private class FetchPaytmTokenTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            ApiResponse apiResponse;
            String status = "false";
            Map<String, String> params1 = new HashMap<>();
            try {
                params1.put("mobile", "mobile");
                apiResponse = ApiClient.post("paytm/" + orderId + "/checkout/init", params1);
                if (apiResponse.getStatusCode() == 200) {
                    JSONObject responseObject = new JSONObject(apiResponse.getBody());
                    // The token is read from body.txnToken; any failure here, including network,
                    // non-JSON or a missing key, is caught and leaves status at "false".
                    txnToken = responseObject.getJSONObject("body").getString("txnToken");
                    status = "true";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The transaction starts only when the token fetch succeeded and a merchant id was
            // resolved in onCreate.
            if (result.equals("true") && merchantId != null) {
                startPaytmTransaction();
            } else {
                Toast.makeText(PaytmActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

}
