package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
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
import org.robolectric.shadows.ShadowToast;

import backend.StubBackend;
import gateway.PaymentGateway;
import support.AppTest;

/** After a payment: the single-click checkout's result for a guest, and checkout v2's order-success screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h5000dp")
public class PostPaymentTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
        backend.settings("org-1").addProperty("paymentGateway", "razorpay");
    }

    @After
    public void tearDown() {
        PaymentGateway.payer = (gateway, reference, amount) -> null;
        backend.settings("org-1").addProperty("ssoEnabled", false);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    /** A guest buys the course of webUrl with one click for email; a test pays; the result screen the app reaches. */
    private SingleClickPostPaymentActivity buyAsGuest(String webUrl, String price, String email) throws Exception {
        AppTest.logInToHome(null, null);
        StoreBookDetailActivity page = open(StoreBookDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StoreBookDetailActivity.class).putExtra("COURSE_WEB_URL", webUrl));
        AppTest.waitUntil(() -> AppTest.visibleTexts(page).contains(price));
        page.findViewById(R.id.detail_buy).performClick();
        SingleClickCheckoutActivity checkout = open(SingleClickCheckoutActivity.class, AppTest.nextStartedActivity());
        checkout.findViewById(R.id.btn_proceed).performClick();
        assertEquals("Enter a valid email address", String.valueOf(((EditText) checkout.findViewById(R.id.edt_email)).getError()));
        ((EditText) checkout.findViewById(R.id.edt_email)).setText(email);
        checkout.findViewById(R.id.btn_proceed).performClick();
        Intent gateway = AppTest.nextStartedActivity();
        String orderId = gateway.getStringExtra("ORDER_ID");
        PaymentGateway.payer = (name, reference, amount) -> {
            backend.checkout.order(orderId).addProperty("status", "paid");
            return "pay_" + reference;
        };
        open(RazorPayActivity.class, gateway);
        open(PostPaymentActivity.class, AppTest.nextStartedActivity());
        return open(SingleClickPostPaymentActivity.class, AppTest.nextStartedActivity());
    }

    private static String alert() throws InterruptedException {
        AppTest.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }

    @Test
    public void aNewGuestsOneClickPurchaseMakesTheAccountAndItsResultLogsInToTheProfileForm() throws Exception {
        SingleClickPostPaymentActivity result = buyAsGuest("python", "Buy ₹799", "new.buyer@mail.example");
        assertTrue(AppTest.visibleTexts(result).containsAll(java.util.Arrays.asList("Payment successful", "₹799.0", "Click to continue",
                "Your account is new.buyer@mail.example. For any help write to support@courses.example.")));
        result.onBackPressed();
        assertEquals("Please complete your profile to continue", ShadowToast.getTextOfLatestToast());
        assertFalse(result.isFinishing());
        result.findViewById(R.id.continue_button).performClick();
        Intent next = AppTest.nextStartedActivity();
        assertEquals(CompleteMyCourseUserDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(backend.requests().contains("POST /readerapi/fcm/token"));
    }

    @Test
    public void aRegisteredGuestTypesThePasswordAfterAWrongOneAndMayResetIt() throws Exception {
        SingleClickPostPaymentActivity result = buyAsGuest("data-science", "Buy ₹1499", "neha@courses.example");
        result.findViewById(R.id.continue_button).performClick();
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());
        ((EditText) result.findViewById(R.id.password)).setText("not-mine");
        result.findViewById(R.id.continue_button).performClick();
        assertEquals("Invalid email or password", alert());

        result.findViewById(R.id.forgot_password).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A link to reset your password has been sent to neha@courses.example", alert());

        ((EditText) result.findViewById(R.id.password)).setText("neha2468");
        result.findViewById(R.id.continue_button).performClick();
        Intent home = AppTest.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("LIBRARY", home.getStringExtra("GO_TO_TAB"));
    }

    @Test
    public void aMembersOrderSuccessReloadsTheUserAndOpensTheLibrary() throws Exception {
        AppTest.logInToHome("neha@courses.example", "neha2468");
        int before = (int) backend.requests().stream().filter("GET /readerapi/user/getById"::equals).count();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutV2PostPaymentActivity.class)
                .putExtra("ORDER_ID", "order-42").putExtra("SUB_TOTAL", "₹4800").putExtra("is_membership", true);
        CheckoutV2PostPaymentActivity success = open(CheckoutV2PostPaymentActivity.class, intent);
        AppTest.waitUntil(() -> backend.requests().stream().filter("GET /readerapi/user/getById"::equals).count() > before);
        assertTrue(AppTest.visibleTexts(success).containsAll(java.util.Arrays.asList("Order id: order-42", "View my courses")));
        success.findViewById(R.id.action_button).performClick();
        Intent home = AppTest.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("LIBRARY", home.getStringExtra("GO_TO_TAB"));
    }

    @Test
    public void aGuestWhoseEmailHasAnAccountLogsInFromTheOrderSuccess() throws Exception {
        AppTest.logInToHome(null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutV2PostPaymentActivity.class)
                .putExtra("ORDER_ID", "order-43").putExtra("USER_JSON", "{\"email\":\"ravi@courses.example\",\"userName\":\"Ravi Kumar\"}");
        CheckoutV2PostPaymentActivity success = open(CheckoutV2PostPaymentActivity.class, intent);
        assertTrue(AppTest.visibleTexts(success).contains("Log in"));
        success.findViewById(R.id.action_button).performClick();
        Intent login = AppTest.nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("ravi@courses.example", login.getStringExtra("EMAIL_ID"));
        assertTrue(login.getBooleanExtra("IS_POST_PAYMENT", false));
    }

    @Test
    public void aGuestsOrderSuccessWithoutTheBuyersDetailsStillOpensAndLeadsToLogin() throws Exception {
        AppTest.logInToHome(null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutV2PostPaymentActivity.class)
                .putExtra("ORDER_ID", "order-45").putExtra("SUB_TOTAL", "₹499");
        CheckoutV2PostPaymentActivity success = open(CheckoutV2PostPaymentActivity.class, intent);
        assertTrue(AppTest.visibleTexts(success).contains("Order id: order-45"));
        success.findViewById(R.id.action_button).performClick();
        assertEquals(LoginActivity.class.getName(), AppTest.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withSingleSignOnTheOrderSuccessSignsTheGuestInOnTheSsoPageAndOpensTheLibrary() throws Exception {
        backend.settings("org-1").addProperty("ssoEnabled", true);
        backend.settings("org-1").addProperty("ssoLoginUrl", backend.baseUrl() + "sso/login");
        AppTest.logInToHome(null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutV2PostPaymentActivity.class)
                .putExtra("ORDER_ID", "order-44").putExtra("USER_JSON", "{\"email\":\"iyer@courses.example\"}");
        open(CheckoutV2PostPaymentActivity.class, intent).findViewById(R.id.action_button).performClick();
        SSOActivity sso = open(SSOActivity.class, AppTest.nextStartedActivity());
        assertTrue(AppTest.signInOnSsoPage(sso, "iyer@courses.example", "teach").contains("Invalid email or password"));
        assertEquals(null, AppTest.signInOnSsoPage(sso, "iyer@courses.example", "teach123"));
        Intent home = AppTest.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("LIBRARY", home.getStringExtra("GO_TO_TAB"));
        assertEquals("iyer@courses.example", app.common.SessionUtility.getInstance(sso).getEmail());
    }
}
