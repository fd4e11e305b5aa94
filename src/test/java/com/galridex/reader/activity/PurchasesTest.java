package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;


import com.galridex.reader.home.activities.HomeActivity;
import com.spbmacademy.courses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.fragments.MembershipPlanSheet;
import backend.StubBackend;
import support.AppTest;

/** After a purchase: the user's subscriptions from Home's drawer, access and credit codes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h5000dp")
public class PurchasesTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
    }

    private static HomeActivity home(String tab) throws Exception {
        Intent home = AppTest.logInToHome("neha@courses.example", "neha2468").putExtra("GO_TO_TAB", tab);
        return Robolectric.buildActivity(HomeActivity.class, home).setup().visible().get();
    }

    private static MySubscriptionsActivity subscriptions() throws Exception {
        HomeActivity home = home("STORE");
        home.findViewById(R.id.txt_my_subscriptions).performClick();
        return Robolectric.buildActivity(MySubscriptionsActivity.class, shadowOf(home).getNextStartedActivity()).setup().visible().get();
    }

    /** Opens the action menu of the row showing title and taps its one action, which must read action. */
    private static void act(MySubscriptionsActivity screen, String title, String action) throws Exception {
        View row = AppTest.findText(screen.getWindow().getDecorView(), title);
        while (row.findViewById(R.id.stop_subscription_icon) == null)
            row = (View) row.getParent();
        row.findViewById(R.id.stop_subscription_icon).performClick();
        ListView menu = list(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        assertEquals(action, String.valueOf(((android.view.MenuItem) menu.getAdapter().getItem(0)).getTitle()));
        menu.performItemClick(null, 0, 0);
    }

    private static ListView list(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    private static String status(MySubscriptionsActivity screen, String title) {
        View row = AppTest.findText(screen.getWindow().getDecorView(), title);
        while (row.findViewById(R.id.status) == null)
            row = (View) row.getParent();
        return ((android.widget.TextView) row.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void theDrawerListsTheSubscriptionsInPagesOf12WithTheirStatus() throws Exception {
        MySubscriptionsActivity screen = subscriptions();
        AppTest.waitUntil(() -> AppTest.findText(screen.getWindow().getDecorView(), "Reasoning batch 10") != null);
        List<String> texts = AppTest.visibleTexts(screen);
        for (String shown : new String[] {"My subscriptions", "Data Science with Python", "Plan: Monthly", "Next billing date: 01/02/2027",
                "Academy Plus", "01/01/2026 09:00 AM", "Python for Beginners"})
            assertTrue(shown + " in " + texts, texts.contains(shown));
        assertEquals("Active", status(screen, "Data Science with Python"));
        assertEquals("Inactive", status(screen, "Academy Plus"));
        assertEquals("Scheduled for cancellation", status(screen, "Python for Beginners"));
        // the last row of the first page asked for the second
        assertTrue(backend.requests().contains("GET /readerapi/user/courses/subscriptions/get"));
        assertEquals(13, ((androidx.recyclerview.widget.RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void cancellingAndRevokingChangeTheSubscriptionAndTheListReloads() throws Exception {
        MySubscriptionsActivity screen = subscriptions();
        AppTest.waitUntil(() -> AppTest.findText(screen.getWindow().getDecorView(), "Data Science with Python") != null);
        act(screen, "Data Science with Python", "Cancel subscription");
        AppTest.waitUntil(() -> "Your subscription will be cancelled on the next billing date.".equals(ShadowToast.getTextOfLatestToast()));
        AppTest.waitUntil(() -> AppTest.findText(screen.getWindow().getDecorView(), "Data Science with Python") != null
                && status(screen, "Data Science with Python").equals("Scheduled for cancellation"));
        act(screen, "Data Science with Python", "Revoke cancellation");
        AppTest.waitUntil(() -> "The cancellation of your subscription is revoked.".equals(ShadowToast.getTextOfLatestToast()));
        AppTest.waitUntil(() -> AppTest.findText(screen.getWindow().getDecorView(), "Data Science with Python") != null
                && status(screen, "Data Science with Python").equals("Active"));

        // a stopped membership is renewed through the membership's plans
        act(screen, "Academy Plus", "Renew membership");
        AppTest.waitUntil(() -> screen.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MembershipPlanSheet));
    }

    @Test
    public void withoutANetworkTheListSaysSo() throws Exception {
        HomeActivity home = home("STORE");
        home.findViewById(R.id.txt_my_subscriptions).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MySubscriptionsActivity screen = Robolectric.buildActivity(MySubscriptionsActivity.class, intent).setup().visible().get();
        AppTest.waitUntil(() -> AppTest.visibleTexts(screen).contains("No internet connection. Please check your connection and try again."));
    }

    @Test
    public void anAccessCodeFromTheLibraryAddsItsCourseAndAWrongOneShowsTheServersMessage() throws Exception {
        HomeActivity home = home("LIBRARY");
        home.findViewById(R.id.redeem_button).performClick();
        RedeemCouponActivity redeem = Robolectric.buildActivity(RedeemCouponActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        EditText code = redeem.findViewById(R.id.redeemCoupanEditText);
        assertEquals("Enter access code", code.getHint().toString());
        code.setText("NOSUCH");
        redeem.findViewById(R.id.applyCouponButton).performClick();
        AppTest.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This code is not valid", shadowOf(refused).getMessage().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(redeem.isFinishing());

        code.setText("DSACCESS");
        redeem.findViewById(R.id.applyCouponButton).performClick();
        AppTest.waitUntil(() -> ShadowDialog.getLatestDialog() != refused && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog applied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Access code applied. The course is in your library.", shadowOf(applied).getMessage().toString());
        applied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent library = AppTest.nextStartedActivity();
        assertEquals("LIBRARY", library.getStringExtra("GO_TO_TAB"));
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, library).setup().visible().get();
        AppTest.waitUntil(() -> AppTest.findText(again.getWindow().getDecorView(), "Data Science with Python") != null);
    }

    @Test
    public void anAccessCodeAnsweredAfterTheScreenTurnedShowsNoDialogOnTheClosedScreen() throws Exception {
        HomeActivity home = home("LIBRARY");
        home.findViewById(R.id.redeem_button).performClick();
        org.robolectric.android.controller.ActivityController<RedeemCouponActivity> redeem =
                Robolectric.buildActivity(RedeemCouponActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        List<Runnable> held = new java.util.ArrayList<>();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
        ((EditText) redeem.get().findViewById(R.id.redeemCoupanEditText)).setText("NOSUCH");
        redeem.get().findViewById(R.id.applyCouponButton).performClick();
        redeem.recreate();
        held.forEach(Runnable::run);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aCreditCodeFromTheDrawerAnswersItsCaller() throws Exception {
        HomeActivity home = home("STORE");
        home.findViewById(R.id.txt_redeem_credit_code).performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        RedeemCouponActivity redeem = Robolectric.buildActivity(RedeemCouponActivity.class, intent).setup().get();
        redeem.findViewById(R.id.applyCouponButton).performClick();
        assertEquals("Please enter a credit code", ShadowToast.getTextOfLatestToast());
        ((EditText) redeem.findViewById(R.id.redeemCoupanEditText)).setText("CREDIT50");
        redeem.findViewById(R.id.applyCouponButton).performClick();
        AppTest.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog added = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Credits added to your wallet.", shadowOf(added).getMessage().toString());
        added.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(100, shadowOf(redeem).getResultCode());
        assertTrue(shadowOf(redeem).getResultIntent().getBooleanExtra("IS_COUPON_SUCCESS", false));
    }

    @Test
    public void theOrdersRedeemSheetAddsACreditCodesCreditsToTheOrdersWallet() throws Exception {
        com.google.gson.JsonObject settings = backend.settings("org-1");
        settings.addProperty("checkoutV2", true);
        try {
            AppTest.logInToHome("neha@courses.example", "neha2468");
            StoreBookDetailActivity page = Robolectric.buildActivity(StoreBookDetailActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), StoreBookDetailActivity.class).putExtra("COURSE_WEB_URL", "python")).setup().get();
            AppTest.waitUntil(() -> AppTest.visibleTexts(page).contains("Buy ₹799"));
            page.findViewById(R.id.detail_buy).performClick();
            OrderDetailsActivity order = Robolectric.buildActivity(OrderDetailsActivity.class, AppTest.nextStartedActivity()).setup().visible().get();
            // the order screen's waits need the clock to move on
            AppTest.waitUntil(() -> {
                org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                return coins(order) > 0 && AppTest.visibleTexts(order).contains("Redeem credit code");
            });
            int before = coins(order);
            AppTest.tap(order, "Redeem credit code");
            AppTest.waitUntil(() -> order.getSupportFragmentManager().findFragmentByTag("redeem_credit_code") != null);
            View sheet = ((app.dialogs.RedeemCouponDialog) order.getSupportFragmentManager().findFragmentByTag("redeem_credit_code"))
                    .requireDialog().getWindow().getDecorView();
            sheet.findViewById(R.id.btn_apply).performClick();
            assertEquals("Please enter a credit code", ShadowToast.getTextOfLatestToast());
            ((EditText) sheet.findViewById(R.id.code_input)).setText("NOSUCH");
            sheet.findViewById(R.id.btn_apply).performClick();
            AppTest.waitUntil(() -> "This code is not valid".equals(ShadowToast.getTextOfLatestToast()));
            ((EditText) sheet.findViewById(R.id.code_input)).setText("WELCOME10");
            sheet.findViewById(R.id.btn_apply).performClick();
            AppTest.waitUntil(() -> "Credits added to your wallet.".equals(ShadowToast.getTextOfLatestToast()));
            AppTest.waitUntil(() -> coins(order) == before + 10);
            assertTrue(backend.requests().contains("GET /readerapi/users/wallet/transactions/get"));
        } finally {
            settings.remove("checkoutV2");
        }
    }

    /** The wallet balance the order screen shows ("N of your M coins apply to this order"), or 0. */
    private static int coins(OrderDetailsActivity order) {
        for (String text : AppTest.visibleTexts(order)) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("of your (\\d+) coins").matcher(text);
            if (m.find())
                return Integer.parseInt(m.group(1));
        }
        return 0;
    }
}
