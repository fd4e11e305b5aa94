package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.google.gson.JsonObject;
import com.spbmacademy.courses.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.dialogs.AlreadyEnrolledDialog;
import app.dialogs.AppliedPromoCodeDialog;
import app.dialogs.PaymentSummarySheetFragment;
import app.dialogs.PromoCodeBottomSheetFragment;
import backend.StubBackend;
import gateway.PaymentGateway;
import support.AppTest;

/** Checkout against the backend stand-in: the order screen, promo codes, wallet, billing form, enrolment, gateways, Play. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h5000dp")
public class CheckoutTest {

    private StubBackend backend;
    private JsonObject settings;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
        settings = backend.settings("org-1");
        settings.addProperty("checkoutV2", true);
        settings.addProperty("paymentGateway", "razorpay");
    }

    @After
    public void tearDown() {
        settings.remove("checkoutV2");
        settings.remove("inAppProductsAvailable");
        settings.remove("nonKycWallet");
        settings.addProperty("paymentGateway", "razorpay");
        PaymentGateway.payer = (gateway, reference, amount) -> null;
        BillingClient.store = productId -> null;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits as the app's delayed work (the order screen's 500 ms waits) needs: the clock moves on. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static Intent next() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    private static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static <T extends Fragment> T shown(OrderDetailsActivity order, Class<T> type) throws InterruptedException {
        List<T> found = new ArrayList<>();
        waitUntil(() -> {
            for (Fragment f : order.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.isResumed()) found.add(type.cast(f));
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** Opens an item page as the user logged in (null: a guest) and taps its buy button: the order screen it starts. */
    private static OrderDetailsActivity buy(String email, String webUrl, String price) throws Exception {
        AppTest.logInToHome(email, "secret123");
        StoreBookDetailActivity page = open(StoreBookDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StoreBookDetailActivity.class).putExtra("COURSE_WEB_URL", webUrl));
        AppTest.waitUntil(() -> AppTest.visibleTexts(page).contains(price));
        page.findViewById(R.id.detail_buy).performClick();
        Intent order = next();
        assertEquals(OrderDetailsActivity.class.getName(), order.getComponent().getClassName());
        return open(OrderDetailsActivity.class, order);
    }

    /** Proceed; where the billing form is asked for (the session may already hold the state), its state is picked and Buy now tapped. */
    private static void payWithState(OrderDetailsActivity order) throws InterruptedException {
        order.findViewById(R.id.btn_proceed).performClick();
        if (order.findViewById(R.id.layout_billing_details).getVisibility() != View.VISIBLE)
            return;
        waitUntil(() -> order.findViewById(R.id.state_actv) != null);
        ((AutoCompleteTextView) order.findViewById(R.id.state_actv)).setText("Kerala", false);
        order.findViewById(R.id.btn_proceed).performClick();
    }

    @Test
    public void aBuyerGetsTheBestCodeUsesCreditsAndPaysThroughTheGatewayButTheOrderStaysUnpaid() throws Exception {
        OrderDetailsActivity order = buy("asha@courses.example", "data-science", "Buy ₹1499");
        waitUntil(() -> texts(order).contains("FLAT150") && texts(order).contains("coins"));
        assertTrue(texts(order).containsAll(Arrays.asList("₹1270.34", "GST 18%", "₹228.66", "-₹150", "₹1349",
                "120 of your 120 coins apply to this order")));
        AppliedPromoCodeDialog applied = shown(order, AppliedPromoCodeDialog.class);
        assertTrue(texts(applied.getDialog().getWindow().getDecorView()).contains("You save ₹150 with the best promo code"));
        applied.dismiss();

        order.findViewById(R.id.checkbox_wallet_credits).performClick();
        assertTrue(texts(order).containsAll(Arrays.asList("-₹240", "₹1109")));
        payWithState(order);

        Intent gateway = next();
        assertEquals(RazorPayActivity.class.getName(), gateway.getComponent().getClassName());
        assertEquals(1109, gateway.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0), 0.001);
        JsonObject placed = backend.checkout.order(gateway.getStringExtra("ORDER_ID"));
        assertEquals("FLAT150", placed.get("promocode").getAsString());
        open(RazorPayActivity.class, gateway);
        PostPaymentActivity result = open(PostPaymentActivity.class, next());
        assertTrue(texts(result).containsAll(Arrays.asList("Payment failed", "The payment was not completed; the order is unpaid")));
        assertEquals("unpaid", placed.get("status").getAsString());
    }

    @Test
    public void aPaidLiveSessionsRegistrationOpensTheOrderScreenAtTheSessionsPrice() throws Exception {
        AppTest.logInToHome("asha@courses.example", "secret123");
        com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity page = open(
                com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity.class)
                        .putExtra("ITEM_ID", "live-python-qa"));
        waitUntil(() -> page.binding.registerBtn.getText().toString().equals("Register for ₹499.0"));
        page.binding.registerBtn.performClick();
        Intent intent = next();
        assertEquals(OrderDetailsActivity.class.getName(), intent.getComponent().getClassName());
        OrderDetailsActivity order = open(OrderDetailsActivity.class, intent);
        waitUntil(() -> texts(order).contains("Python Q&A") && texts(order).stream().anyMatch(t -> t.startsWith("₹499")));
    }

    @Test
    public void anInstalmentPlansOrderSaysHowManyMonthsItIsPaidOver() throws Exception {
        OrderDetailsActivity order = buy("asha@courses.example", "spoken-english", "Buy ₹250");
        waitUntil(() -> texts(order).contains(" x 6 months"));
        assertTrue(texts(order).toString(), texts(order).stream().anyMatch(t -> t.endsWith(" for 6 months")));
    }

    @Test
    public void aRecurringPlanWithATrialRegistersItsSetUpFeeAndEndsUnpaid() throws Exception {
        OrderDetailsActivity order = buy("asha@courses.example", "business-english", "Buy ₹299");
        android.widget.TextView total = order.findViewById(R.id.txt_total_amount);
        waitUntil(() -> total.length() > 0);
        assertEquals("₹49", total.getText().toString());
        payWithState(order);
        Intent gateway = next();
        assertEquals(49, gateway.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0), 0.001);
        open(RazorPayActivity.class, gateway);
        assertTrue(texts(open(PostPaymentActivity.class, next())).contains("The payment was not completed; the order is unpaid"));
    }

    @Test
    public void aGuestsBillingFormStopsPaymentUntilItIsCompleteAndATestPaymentEnrols() throws Exception {
        OrderDetailsActivity order = buy(null, "python", "Buy ₹799");
        waitUntil(() -> texts(order).contains("SAVE10"));
        assertTrue(texts(order).containsAll(Arrays.asList("-₹79.9", "₹719.1", "Have wallet coins? Login to apply them")));
        order.findViewById(R.id.btn_proceed).performClick();
        waitUntil(() -> order.findViewById(R.id.edt_name) != null);
        ((EditText) order.findViewById(R.id.edt_phone_number)).setText("9812345678");
        assertFalse("an empty name keeps Buy now off", order.findViewById(R.id.btn_proceed).isEnabled());
        ((EditText) order.findViewById(R.id.edt_name)).setText("Guest Buyer");
        ((EditText) order.findViewById(R.id.edt_email)).setText("guest@mail.example");
        order.findViewById(R.id.btn_proceed).performClick();
        assertEquals("Please choose your state", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((AutoCompleteTextView) order.findViewById(R.id.state_actv)).setText("Kerala", false);
        ((EditText) order.findViewById(R.id.edt_phone_number)).setText("   ");
        order.findViewById(R.id.btn_proceed).performClick();
        assertEquals("Please enter a valid phone number", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((EditText) order.findViewById(R.id.edt_phone_number)).setText("9812345678");
        order.findViewById(R.id.btn_proceed).performClick();

        Intent gateway = next();
        String orderId = gateway.getStringExtra("ORDER_ID");
        assertEquals("guest@mail.example", gateway.getStringExtra("EMAIL_ID"));
        assertEquals("+919812345678", gateway.getStringExtra("PHONE_NUMBER"));
        PaymentGateway.payer = (name, reference, amount) -> {
            backend.checkout.order(orderId).addProperty("status", "paid");
            return "pay_" + reference;
        };
        open(RazorPayActivity.class, gateway);
        open(PostPaymentActivity.class, next());
        // the guest's new account logs in from the order-success screen, which then opens the library
        CheckoutV2PostPaymentActivity result = open(CheckoutV2PostPaymentActivity.class, next());
        assertTrue(texts(result).contains("Let's get started"));
        assertTrue(backend.checkout.order(orderId).get("enrolled").getAsBoolean());
        waitUntil(() -> app.common.SessionUtility.getInstance(RuntimeEnvironment.getApplication()).isLoggedIn());
        result.findViewById(R.id.action_button).performClick();
        Intent library = next();
        assertEquals(HomeActivity.class.getName(), library.getComponent().getClassName());
        assertEquals("LIBRARY", library.getStringExtra("GO_TO_TAB"));
    }

    @Test
    public void thePromoSheetRefusesAWrongCodeAppliesAListedOneAndRemoveRestoresThePrice() throws Exception {
        OrderDetailsActivity order = buy("asha@courses.example", "data-science", "Buy ₹1499");
        waitUntil(() -> texts(order).contains("FLAT150") && texts(order).contains("coins"));
        shown(order, AppliedPromoCodeDialog.class).dismiss();
        order.findViewById(R.id.btn_remove_promo).performClick();
        waitUntil(() -> texts(order).contains("Apply code"));
        assertTrue(texts(order).contains("₹1499"));

        order.findViewById(R.id.txt_apply_code).performClick();
        PromoCodeBottomSheetFragment sheet = shown(order, PromoCodeBottomSheetFragment.class);
        View content = sheet.getDialog().getWindow().getDecorView();
        waitUntil(() -> texts(content).contains("SAVE10"));
        assertEquals(Arrays.asList("FLAT150", "SAVE10"), Arrays.asList(texts(content).stream().filter(t -> t.matches("[A-Z0-9]+")).toArray()));
        ((EditText) content.findViewById(R.id.et_promo_code)).setText("OLD20");
        content.findViewById(R.id.btn_apply).performClick();
        waitUntil(() -> texts(content).contains("Invalid promo code, try again"));

        View save10 = AppTest.findText(content, "SAVE10");
        while (save10.findViewById(R.id.btn_apply) == null)
            save10 = (View) save10.getParent();
        save10.findViewById(R.id.btn_apply).performClick();
        waitUntil(() -> texts(order).contains("-₹149.9"));
        assertTrue(texts(order).contains("₹1349.1"));
    }

    @Test
    public void aGuestWhoLogsInFromCheckoutAndAlreadyHoldsTheItemSeesItsValidityAndMayLeave() throws Exception {
        OrderDetailsActivity order = buy(null, "data-science", "Buy ₹1499");
        waitUntil(() -> texts(order).contains("Have wallet coins? Login to apply them"));
        TextView prompt = order.findViewById(R.id.txt_wallet_login_prompt);
        ((Spanned) prompt.getText()).getSpans(0, prompt.length(), ClickableSpan.class)[0].onClick(prompt);
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity screen = open(LoginActivity.class, login);
        ((EditText) screen.findViewById(R.id.email)).setText("ravi@courses.example");
        ((EditText) screen.findViewById(R.id.password)).setText("pass456");
        screen.findViewById(R.id.login_button).performClick();
        HomeActivity home = open(HomeActivity.class, next());
        Intent back = next();
        assertTrue(back.getBooleanExtra("IS_FROM_LOGIN_REGISTER", false));

        OrderDetailsActivity again = open(OrderDetailsActivity.class, back);
        AlreadyEnrolledDialog enrolled = shown(again, AlreadyEnrolledDialog.class);
        assertTrue(texts(enrolled.getDialog().getWindow().getDecorView())
                .contains("You are already enrolled in this course. It is valid till 31 Dec 2030."));
        enrolled.getDialog().findViewById(R.id.action_button).performClick();
        assertTrue(again.isFinishing());
        assertTrue(home != null);
    }

    @Test
    public void playBillingComparesTheAmountsAndItsStandInTakesNoPaymentUnlessATestPays() throws Exception {
        settings.addProperty("inAppProductsAvailable", true);
        OrderDetailsActivity order = buy("asha@courses.example", "data-science", "Buy ₹1499");
        waitUntil(() -> texts(order).contains("coins"));
        shown(order, AppliedPromoCodeDialog.class).dismiss();
        payWithState(order);
        PaymentSummarySheetFragment sheet = shown(order, PaymentSummarySheetFragment.class);
        View content = sheet.getDialog().getWindow().getDecorView();
        assertTrue(texts(content).containsAll(Arrays.asList("Save ₹450", "Pay directly via razorpay", "Payable amount: ₹1349",
                "Payable amount: ₹1799", "Save 25.01%")));
        content.findViewById(R.id.rb_google_play).performClick();
        assertTrue(texts(content).contains("No additional saving"));
        content.findViewById(R.id.btn_proceed).performClick();
        waitUntil(order::isFinishing);
        assertEquals("Billing is not available on this device", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests().contains("POST /readerapi/new/checkout/precheckout/init"));

        BillingClient.store = productId -> {
            try {
                return new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"tok-1\",\"purchaseState\":0}", "signed");
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        };
        OrderDetailsActivity paid = buy("asha@courses.example", "data-science", "Buy ₹1499");
        waitUntil(() -> texts(paid).contains("coins"));
        shown(paid, AppliedPromoCodeDialog.class).dismiss();
        payWithState(paid);
        View choice = shown(paid, PaymentSummarySheetFragment.class).getDialog().getWindow().getDecorView();
        choice.findViewById(R.id.rb_google_play).performClick();
        choice.findViewById(R.id.btn_proceed).performClick();
        Intent success = next();
        assertEquals(CheckoutV2PostPaymentActivity.class.getName(), success.getComponent().getClassName());
        assertEquals("paid", backend.checkout.order(success.getStringExtra("ORDER_ID")).get("status").getAsString());
    }

    @Test
    public void theGatewayFilterLetsOnlyItsGatewaysThroughUnlessTheOrganisationHasANonKycWallet() throws Exception {
        settings.addProperty("paymentGateway", "paystack");
        OrderDetailsActivity refused = buy("asha@courses.example", "data-science", "Buy ₹1499");
        waitUntil(() -> texts(refused).contains("coins"));
        shown(refused, AppliedPromoCodeDialog.class).dismiss();
        refused.findViewById(R.id.btn_proceed).performClick();
        assertTrue(refused.isFinishing());
        assertEquals("No payment gateway is set up for this store. Please contact the academy.", ShadowToast.getTextOfLatestToast());

        settings.addProperty("nonKycWallet", true);
        OrderDetailsActivity let = buy("asha@courses.example", "data-science", "Buy ₹1499");
        waitUntil(() -> texts(let).contains("coins"));
        shown(let, AppliedPromoCodeDialog.class).dismiss();
        payWithState(let);
        Intent gateway = next();
        assertEquals(CashfreeActivity.class.getName(), gateway.getComponent().getClassName());
        String[] paidAt = new String[1];
        PaymentGateway.payer = (name, reference, amount) -> {
            paidAt[0] = reference;
            return null;
        };
        open(CashfreeActivity.class, gateway);
        PostPaymentActivity result = open(PostPaymentActivity.class, next());
        assertTrue(texts(result).contains("The payment was not completed; the order is unpaid"));
        assertEquals(backend.baseUrl() + "paystack/pay/" + gateway.getStringExtra("ORDER_ID"), paidAt[0]);
    }

    @Test
    public void payUZaReportsItsPagesCompletionFromTheBridgeThreadAndTheUnpaidOrderCloses() throws Exception {
        settings.addProperty("paymentGateway", "payuza");
        settings.addProperty("nonKycWallet", true);
        OrderDetailsActivity order = buy("asha@courses.example", "data-science", "Buy ₹1499");
        waitUntil(() -> texts(order).contains("coins"));
        shown(order, AppliedPromoCodeDialog.class).dismiss();
        payWithState(order);
        Intent gateway = next();
        assertEquals(PayuZaActivity.class.getName(), gateway.getComponent().getClassName());
        PayuZaActivity page = open(PayuZaActivity.class, gateway);
        Object[] bridge = new Object[1];
        waitUntil(() -> (bridge[0] = shadowOf(page.webView).getJavascriptInterface("PayUZA")) != null);
        String reference = backend.checkout.order(gateway.getStringExtra("ORDER_ID")).get("reference").getAsString();
        Throwable[] thrown = new Throwable[1];
        Thread bridgeThread = new Thread(() -> {
            try {
                ((PayuZaActivity.ConsumerPeerInfo) bridge[0]).complete(reference);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        bridgeThread.start();
        bridgeThread.join();
        assertNull(thrown[0]);
        waitUntil(page::isFinishing);
    }
}
