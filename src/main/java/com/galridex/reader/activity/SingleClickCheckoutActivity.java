package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.spbmacademy.courses.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import api.client.ApiClient;
import api.client.ApiResponse;
import app.common.AppUtils;
import app.common.SessionUtility;

/**
 * One-click checkout of one item ("ITEM"): what is bought and the amount payable. A guest gives
 * the email the purchase goes to; Pay registers the order (POST pretransactions) and hands it to
 * the organisation's gateway, whose result screen goes on to SingleClickPostPaymentActivity.
 */
public class SingleClickCheckoutActivity extends AppCompatActivity {

    private ShoppingCartOrderEntity item;
    private EditText emailField;
    private Button payButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        item = (ShoppingCartOrderEntity) getIntent().getSerializableExtra("ITEM");
        ApplicationLevel app = ApplicationLevel.getInstance();
        SessionUtility session = SessionUtility.getInstance(this);
        setTitle(app.getLocalizedString(R.string.checkout, "checkout"));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(item.getTitle());
        TextView amount = new TextView(this);
        amount.setText(app.getLocalizedFormat(R.string.amount_payable, "amount_payable",
                session.getCurrencySymbol(), item.getSubTotal()));
        emailField = new EditText(this);
        emailField.setId(R.id.edt_email);
        emailField.setHint(app.getLocalizedString(R.string.enter_email, "enter_email"));
        emailField.setVisibility(session.isLoggedIn() ? View.GONE : View.VISIBLE);
        payButton = new Button(this);
        payButton.setId(R.id.btn_proceed);
        payButton.setText(app.getLocalizedString(R.string.proceed_to_payment, "proceed_to_payment"));
        payButton.setOnClickListener(v -> pay(session));
        layout.addView(title);
        layout.addView(amount);
        layout.addView(emailField);
        layout.addView(payButton);
        setContentView(layout);
    }

    private void pay(SessionUtility session) {
        String email = session.isLoggedIn() ? session.getEmail() : emailField.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError(getString(R.string.invalid_email));
            return;
        }
        payButton.setEnabled(false);
        new OrderTask(email).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The gateway screen of the organisation's payment gateway (one that CheckoutHelper lets through). */
    private Class<?> gatewayScreen(String gateway) {
        switch (gateway.toLowerCase()) {
            case "stripe": return StripeActivity.class;
            case "cashfree": return CashfreeActivity.class;
            case "instamojo": return InstamojoPayActivity.class;
            case "inicis": return InicisPgActivity.class;
            default: return RazorPayActivity.class;
        }
    }

    /** Registers the unpaid order for the buyer's email, then opens the gateway with it. */
    private class OrderTask extends AsyncTask<Void, Void, Boolean> {
        private final String email;
        private final String orderId = AppUtils.generateOrderId();
        private final String gateway = SessionUtility.getInstance(SingleClickCheckoutActivity.this).getPaymentGateway();
        private final double amount = Double.parseDouble(item.getSubTotal());

        OrderTask(String email) {
            this.email = email;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ApplicationLevel app = ApplicationLevel.getInstance();
            Map<String, String> params = new HashMap<>();
            try {
                JSONObject transaction = new JSONObject();
                transaction.put("orgId", app.getOrganisationId());
                transaction.put("userId", app.getUserId());
                transaction.put("userEmail", email);
                transaction.put("items", new JSONArray().put(new JSONObject(item.getItemJsonObject())));
                transaction.put("pg", gateway);
                transaction.put("TXNAMOUNT", amount);
                transaction.put("currencyCode", SessionUtility.getInstance(SingleClickCheckoutActivity.this).getCurrencyCode());
                params.put("transaction", transaction.toString());
                params.put("orderId", orderId);
                params.put("pg", gateway);
                ApiResponse response = ApiClient.post("pretransactions", params);
                return response.getStatusCode() == 200;
            } catch (JSONException | IOException | IllegalStateException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean registered) {
            payButton.setEnabled(true);
            if (!registered) {
                Toast.makeText(SingleClickCheckoutActivity.this, ApplicationLevel.getInstance()
                        .getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                return;
            }
            Bundle items = new Bundle();
            items.putString("item_id", item.getItemId());
            items.putString("item_name", item.getItemName());
            items.putString("item_category", item.getCategory());
            items.putDouble("price", amount);
            startActivity(new Intent(SingleClickCheckoutActivity.this, gatewayScreen(gateway))
                    .putExtra("ORDER_ID", orderId)
                    .putExtra("TOTAL_PAYABLE_AMOUNT", amount)
                    .putExtra("EMAIL_ID", email)
                    .putExtra("IS_SINGLE_CLICK_CHECKOUT", true)
                    .putExtra("ITEMS", items)
                    .putExtra("currency_code", SessionUtility.getInstance(SingleClickCheckoutActivity.this).getCurrencyCode())
                    .putExtra("CURRENCY_SYMBOL", SessionUtility.getInstance(SingleClickCheckoutActivity.this).getCurrencySymbol()));
            finish();
        }
    }
}
