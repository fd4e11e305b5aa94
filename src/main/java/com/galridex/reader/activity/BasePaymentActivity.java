package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import api.client.ApiClient;
import api.client.ApiResponse;
import gateway.PaymentGateway;

/**
 * Base of the payment screens. A screen that names its gateway hands the order (ORDER_ID,
 * TOTAL_PAYABLE_AMOUNT) to it: the backend opens the gateway's checkout for the order (or the order's
 * payment_link, where the order screen gives one, is the gateway's page for it), the gateway
 * takes the payment, the backend confirms what the gateway took (with a guest's account), and
 * PostPaymentActivity takes the outcome. Screens that drive a gateway page of their own (PayStack, Paytm, PayU ZA) name none.
 */
public class BasePaymentActivity extends AppCompatActivity {

    /** The gateway's name in the backend's paths ("razorpay"); null when the screen drives its own. */
    protected String gateway() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (gateway() == null)
            return;
        setContentView(new ProgressBar(this));
        new PaymentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class PaymentTask extends AsyncTask<Void, Void, JSONObject> {
        private final String orderId = getIntent().getStringExtra("ORDER_ID");
        private final double amount = getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0) + getIntent().getDoubleExtra("PG_CHARGES", 0);

        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("amount", String.valueOf(amount));
                params.put("currencyCode", String.valueOf(getIntent().getStringExtra("currency_code")));
                // an order given its payment link (payment_link) is paid on the gateway's page there
                String reference = getIntent().getStringExtra("payment_link");
                if (reference == null) {
                    ApiResponse checkout = ApiClient.post(gateway() + "/" + orderId + "/checkout/init", params);
                    if (checkout.getStatusCode() != 200)
                        return null;
                    reference = new JSONObject(checkout.getBody()).getString("reference");
                }
                String paymentId = PaymentGateway.checkout(gateway(), reference, amount);
                params.clear();
                params.put("orderId", orderId);
                params.put("reference", reference);
                params.put("paymentId", paymentId == null ? "" : paymentId);
                ApiResponse result = ApiClient.post(gateway() + "/checkout/final", params);
                return result.getStatusCode() == 200 ? new JSONObject(result.getBody()) : null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            ApplicationLevel app = ApplicationLevel.getInstance();
            boolean paid = result != null && result.optBoolean("response");
            String symbol = getIntent().getStringExtra("CURRENCY_SYMBOL");
            Intent intent = new Intent(BasePaymentActivity.this, PostPaymentActivity.class);
            intent.putExtras(getIntent());
            intent.putExtra("RESPONSE", paid ? "success" : "failure");
            intent.putExtra("MESSAGE", paid ? app.getLocalizedFormat(R.string.payment_success_msg, "payment_success_msg", symbol, amount)
                    : result != null ? result.optString("message") : app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"));
            intent.putExtra("SUB_TOTAL", symbol + amount);
            intent.putExtra("PAYMENT_GATEWAY", gateway());
            // a guest's order: the account the purchase went to
            if (result != null && result.has("user"))
                intent.putExtra("USER_JSON", result.optJSONObject("user").toString());
            startActivity(intent);
            finish();
        }
    }
}
