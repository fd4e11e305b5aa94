package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.entities.Subscription;
import com.google.gson.Gson;
import com.spbmacademy.courses.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.net.Uri;
import api.client.ApiClient;
import app.common.AppUtils;
import app.common.ImageLoader;
import app.common.SessionUtility;
import app.dialogs.BillingDetailsFragment;
import app.dialogs.OrderDialogFragment;
import models.UserProfileFieldsResponse;

/**
 * The buyer's billing details before paying for the cart's items ("ITEMS", else the saved cart) or
 * for one store item ("ITEM"): BillingDetailsFragment's form with the organisation's profile fields.
 * startPayment saves the form to the user's profile, registers the order (the pre-transaction) and
 * opens the payment screen of the organisation's gateway.
 */
public class BillingDetailsActivity extends AppCompatActivity {

    /** The payment screen of each gateway the organisation may name. */
    private static final Map<String, Class<?>> GATEWAY_SCREENS = new HashMap<>();

    static {
        GATEWAY_SCREENS.put("payumoney", PayuActivity.class);
        GATEWAY_SCREENS.put("payubiz", PayuActivity.class);
        GATEWAY_SCREENS.put("payuza", PayuZaActivity.class);
        GATEWAY_SCREENS.put("razorpay", RazorPayActivity.class);
        GATEWAY_SCREENS.put("cashfree", CashfreeActivity.class);
        GATEWAY_SCREENS.put("inicis", InicisPgActivity.class);
        GATEWAY_SCREENS.put("paytm", PaytmActivity.class);
        GATEWAY_SCREENS.put("instamojo", InstamojoPayActivity.class);
        GATEWAY_SCREENS.put("paypal", PayPalActivity.class);
        GATEWAY_SCREENS.put("traknpay", TrackAndPayActivity.class);
        GATEWAY_SCREENS.put("paystack", PayStackActivity.class);
        GATEWAY_SCREENS.put("stripe", StripeActivity.class);
        GATEWAY_SCREENS.put("xendit", XenditActivity.class);
        GATEWAY_SCREENS.put("shurjopay", ShurjoPayActivity.class);
        GATEWAY_SCREENS.put("esewa", EsevaActivity.class);
        GATEWAY_SCREENS.put("fedapay", FedaPayActivity.class);
        GATEWAY_SCREENS.put("sslcommerz", SslCommerzActivity.class);
        GATEWAY_SCREENS.put("ccavenue", CcAvenueActivity.class);
    }

    private SessionUtility session;
    private final String orderId = AppUtils.generateOrderId();
    private List<ShoppingCartOrderEntity> items;
    private UserProfileFieldsResponse profileFields;
    private BillingDetailsFragment form;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.billing_details);
        setContentView(R.layout.activity_billing_details_new);
        session = SessionUtility.getInstance(this);
        if (getIntent().hasExtra("ITEMS")) {
            items = (List<ShoppingCartOrderEntity>) getIntent().getSerializableExtra("ITEMS");
        } else if (getIntent().hasExtra("ITEM")) {
            items = new ArrayList<>();
            items.add(OrderDialogFragment.cartItem((BookEntity) getIntent().getSerializableExtra("ITEM")));
        } else {
            items = OrderDialogFragment.getInstance().getCartItems();
        }
        JSONArray fields = session.getProfileConfig().optJSONArray("userProfileFields");
        profileFields = new Gson().fromJson("{\"fields\":" + (fields == null ? "[]" : fields) + "}", UserProfileFieldsResponse.class);
        if (savedInstanceState == null) {
            form = BillingDetailsFragment.Companion.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.billing_container, form).commitNow();
        } else {
            form = (BillingDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.billing_container);
        }
    }

    /** A picked image (ImageLoader.pickImage) goes to the form's cropper. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || (requestCode != ImageLoader.cameraRequestCode && requestCode != ImageLoader.galleryRequestCode))
            return;
        Uri image = ImageLoader.INSTANCE.pickedImage(requestCode, data);
        if (image != null)
            form.getCropLauncher().launch(new CropImageContractOptions(image, new CropImageOptions()));
    }

    public String getPaymentGateway() {
        return session.getPaymentGateway();
    }

    public Subscription getSubscription() {
        return null;
    }

    public boolean isPayWithSubscription() {
        return getSubscription() != null;
    }

    public UserProfileFieldsResponse getProfileFields() {
        return profileFields;
    }

    public String getCurrencyCode() {
        return session.getCurrencyCode();
    }

    public String getCurrency() {
        return getCurrencyCode();
    }

    public String getOrderId() {
        return orderId;
    }

    /** The items for the analytics and the payment screen: one bundle each (item_id, item_name, price). */
    public ArrayList<Bundle> getCartBundles() {
        ArrayList<Bundle> bundles = new ArrayList<>();
        for (ShoppingCartOrderEntity item : items) {
            Bundle bundle = new Bundle();
            bundle.putString("item_id", item.getItemId());
            bundle.putString("item_name", item.getTitle());
            bundle.putDouble("price", amountOf(item));
            bundles.add(bundle);
        }
        return bundles;
    }

    public boolean isRecurring() {
        for (ShoppingCartOrderEntity item : items)
            if (item.isRecurringCheckoutV2())
                return true;
        return false;
    }

    public boolean isFree() {
        return getTotal() == 0;
    }

    /** The plan of the recurring item, by its title. */
    public String getPlanName() {
        for (ShoppingCartOrderEntity item : items)
            if (item.isRecurringCheckoutV2())
                return item.getTitle();
        return "";
    }

    private static double amountOf(ShoppingCartOrderEntity item) {
        try {
            return Double.parseDouble(item.getSubTotal());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    private double getTotal() {
        double total = 0;
        for (ShoppingCartOrderEntity item : items)
            total += amountOf(item);
        return total;
    }

    /** The form is valid: its values go to the user's profile, the order is registered and the gateway's screen takes the payment. */
    public void startPayment() {
        new PaymentTask(form.getUpdateUserObj()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class PaymentTask extends AsyncTask<Void, Void, String> {
        private final JSONObject user;
        private final boolean gst;
        private final String gstin;
        private final String companyName;
        private final String companyAddress;

        PaymentTask(JSONObject user) {
            this.user = user;
            this.gst = form.getBinding().cbGst.isChecked();
            this.gstin = form.getBinding().edtGstin.getText().toString();
            this.companyName = form.getBinding().edtCompanyName.getText().toString();
            this.companyAddress = form.getBinding().edtCompanyAddress.getText().toString();
        }

        @Override
        protected void onPreExecute() {
            form.getBinding().progressBar.setVisibility(android.view.View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                ApplicationLevel app = ApplicationLevel.getInstance();
                Map<String, String> params = new HashMap<>();
                params.put("userData", user.toString());
                if (ApiClient.post("/users/" + app.getUserId() + "/profile", params).getStatusCode() != 200)
                    return null;
                JSONArray orderItems = new JSONArray();
                for (ShoppingCartOrderEntity item : items) {
                    String json = item.getItemJsonObject();
                    orderItems.put(json == null || json.isEmpty() ? new JSONObject().put("_id", item.getItemId()) : new JSONObject(json));
                }
                JSONObject transaction = new JSONObject()
                        .put("orgId", app.getOrganisationId()).put("userId", app.getUserId())
                        .put("userEmail", session.getEmail()).put("userName", user.optString("fname"))
                        .put("userPhone", user.optString("phone")).put("ORDERID", orderId).put("items", orderItems)
                        .put("TXNAMOUNT", getTotal()).put("paymentGateway", getPaymentGateway()).put("pg", getPaymentGateway())
                        .put("currencyCode", getCurrencyCode()).put("placeOfSupply", user.optString("gstState"));
                if (gst)
                    transaction.put("gstin", gstin)
                            .put("companyName", companyName)
                            .put("companyAddress", companyAddress);
                params.clear();
                params.put("transaction", transaction.toString());
                params.put("pg", getPaymentGateway());
                params.put("orderId", orderId);
                return ApiClient.post("new/checkout/precheckout/init", params).getStatusCode() == 200 ? "true" : null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            form.getBinding().progressBar.setVisibility(android.view.View.GONE);
            ApplicationLevel app = ApplicationLevel.getInstance();
            Class<?> screen = GATEWAY_SCREENS.get(getPaymentGateway().toLowerCase());
            if (result == null || screen == null) {
                Toast.makeText(BillingDetailsActivity.this, result == null
                        ? app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong")
                        : app.getLocalizedString(R.string.payment_gateway_support_alert, "payment_gateway_support_alert"), Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(BillingDetailsActivity.this, screen);
            intent.putExtra("ORDER_ID", orderId);
            intent.putExtra("TOTAL_PAYABLE_AMOUNT", getTotal());
            intent.putExtra("EMAIL_ID", session.getEmail());
            intent.putExtra("NAME", user.optString("fname"));
            intent.putExtra("PHONE_NUMBER", user.optString("phone"));
            intent.putExtra("ITEM_COUNT", items.size());
            intent.putParcelableArrayListExtra("ITEMS", getCartBundles());
            intent.putExtra("currency_code", getCurrencyCode());
            intent.putExtra("CURRENCY_SYMBOL", session.getCurrencySymbol());
            startActivity(intent);
            finish();
        }
    }

    /** Takes a code typed in the promo sheet. */
    public interface BillingPromoListener {
        void applyCoupon(String code);
    }

    /** Takes a code picked from the promo sheet's list. */
    public interface CouponApplier {
        void applyPromoCode(String code);
    }

    /** The cart's checkout takes no promo codes: a promo sheet shown over it drops them. */
    public BillingPromoListener getBillingPromoListener() {
        return null;
    }

    public CouponApplier getCouponApplier() {
        return null;
    }
}
