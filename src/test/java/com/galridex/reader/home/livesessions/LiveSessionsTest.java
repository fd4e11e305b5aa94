package com.galridex.reader.home.livesessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.community.activities.MessageActivity;
import com.galridex.reader.activity.DyteLiveClassActivity;
import com.galridex.reader.activity.DyteMeetingActivity;
import com.galridex.reader.activity.ExoPlayerActivity;
import com.galridex.reader.activity.OrderDetailsActivity;
import com.galridex.reader.activity.PostPaymentActivity;
import com.galridex.reader.activity.RazorPayActivity;
import com.galridex.reader.activity.SearchActivity;
import com.galridex.reader.activity.ZoomLiveClassActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.spbmacademy.courses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import api.client.ApiClient;
import backend.StubBackend;
import gateway.PaymentGateway;
import support.AppTest;

/** Live sessions: all of them, search, a session's page, seats, login, checkout, joining, the lobby and recordings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h5000dp")
public class LiveSessionsTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
    }

    /** The landing page of a session as the user logged in (null: a guest) sees it, once it has loaded. */
    private LiveSessionsLandingPageActivity page(String email, String password, String sessionId) throws Exception {
        AppTest.logInToHome(email, password);
        return open(sessionId);
    }

    private LiveSessionsLandingPageActivity open(String sessionId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveSessionsLandingPageActivity.class).putExtra("ITEM_ID", sessionId);
        LiveSessionsLandingPageActivity activity = Robolectric.buildActivity(LiveSessionsLandingPageActivity.class, intent).setup().get();
        AppTest.waitUntil(() -> activity.binding.titleText.getText().length() > 0);
        android.webkit.WebView description = activity.binding.txtDescription;
        if (shadowOf(description).getLastLoadDataWithBaseURL() != null)
            shadowOf(description).getWebViewClient().onPageFinished(description, shadowOf(description).getLastLoadDataWithBaseURL().baseUrl);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return activity;
    }

    /** The next screen of this class that the app starts, passing over the others. */
    private static Intent started(String className) throws InterruptedException {
        Intent[] found = new Intent[1];
        AppTest.waitUntil(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && className.equals(found[0].getComponent().getClassName()));
        return found[0];
    }

    private static String button(LiveSessionsLandingPageActivity activity) {
        return activity.binding.registerBtn.getText().toString();
    }

    private static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) throws InterruptedException {
        AppTest.waitUntil(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return type.cast(activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    @Test
    public void viewAllListsUpcomingOrPastSessionsAndOpensOne() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppTest.logInToHome("asha@courses.example", "secret123")).setup().get();
        AppTest.waitUntil(() -> AppTest.findText(home.getWindow().getDecorView(), "Quant doubt clearing") != null);
        View row = AppTest.findText(home.getWindow().getDecorView(), "Quant doubt clearing");
        while (row.findViewById(R.id.view_more_icon) == null)
            row = (View) row.getParent();
        row.findViewById(R.id.view_more_icon).performClick();
        Intent all = shadowOf(home).getNextStartedActivity();
        ViewAllLiveSessionsActivity activity = Robolectric.buildActivity(ViewAllLiveSessionsActivity.class, all).setup().get();
        AppTest.waitUntil(() -> AppTest.visibleTexts(activity).contains("Python Q&A"));
        List<String> upcoming = AppTest.visibleTexts(activity);
        List<String> order = List.of("Mock interview marathon", "Office hours", "Career talk", "Quant doubt clearing", "Python Q&A");
        assertEquals(order, upcoming.stream().filter(order::contains).toList());
        assertFalse(upcoming.contains("Orientation day"));
        assertTrue(upcoming.toString(), upcoming.stream().anyMatch(t -> t.startsWith("15 Jan 2030, ")));

        activity.binding.descendingTab.performClick();
        AppTest.waitUntil(() -> AppTest.visibleTexts(activity).contains("Orientation day"));
        assertFalse(AppTest.visibleTexts(activity).contains("Python Q&A"));

        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(activity.binding.swipeRefresh)).onRefresh();
        AppTest.waitUntil(() -> AppTest.visibleTexts(activity).contains("Python Q&A"));

        AppTest.tap(activity, "Career talk");
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveSessionsLandingPageActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("live-career-talk", landing.getStringExtra("ITEM_ID"));
    }

    @Test
    public void searchFindsSessionsByTitleOrSaysNothingMatched() throws Exception {
        AppTest.logInToHome("asha@courses.example", "secret123");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText query = activity.findViewById(R.id.search_query);
        query.setText("interview");
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        AppTest.waitUntil(() -> AppTest.visibleTexts(activity).contains("Mock interview marathon"));
        assertFalse(AppTest.visibleTexts(activity).contains("Office hours"));

        query.setText("astronomy");
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        AppTest.waitUntil(() -> AppTest.visibleTexts(activity).contains("We couldn't find what you're looking for"));
        assertFalse(AppTest.visibleTexts(activity).contains("Mock interview marathon"));
    }

    @Test
    public void landingPageShowsTheSessionAndItsPrice() throws Exception {
        LiveSessionsLandingPageActivity paid = page(null, null, "live-python-qa");
        assertTrue(backend.requests().contains("GET /readerapi/public/livesession/get/live-python-qa"));
        assertEquals("₹499.0", paid.binding.priceLabel.getText().toString());
        assertEquals("₹999.0", paid.binding.mrpText.getText().toString());
        assertEquals("50 off", paid.binding.discountText.getText().toString());
        assertEquals("Register for ₹499.0", button(paid));

        LiveSessionsLandingPageActivity free = page("asha@courses.example", "secret123", "live-quant-doubts");
        List<String> texts = AppTest.visibleTexts(free);
        for (String shown : new String[] {"Quant doubt clearing", "15 January 2030", "Free", "Registered", "About this webinar",
                "• Recording of the session", "• Live questions and answers", "What you will get", "Testimonials", "More about the host",
                "Join waiting room"})
            assertTrue(shown + " in " + texts, texts.contains(shown));
        assertTrue(backend.requests().contains("GET /readerapi/livesession/get/live-quant-doubts"));
    }

    @Test
    public void aFreeSeatIsClaimedOnceAndConfirmed() throws Exception {
        LiveSessionsLandingPageActivity activity = page("anita@courses.example", "campus789", "live-quant-doubts");
        LiveSessionsLandingPageActivity stale = Robolectric.buildActivity(LiveSessionsLandingPageActivity.class, activity.getIntent()).setup().get();
        AppTest.waitUntil(() -> stale.binding.titleText.getText().length() > 0);
        assertEquals("Claim free seat", button(activity));
        activity.binding.registerBtn.performClick();
        ConfirmationBottomSheet sheet = shown(activity, ConfirmationBottomSheet.class);
        List<String> texts = AppTest.visibleTexts(activity);
        assertEquals("Join waiting room", button(activity));
        View root = sheet.requireView();
        assertNotNull(AppTest.findText(root, "Registration successful"));
        assertNotNull(AppTest.findText(root, "You will be able to join the webinar once it has started"));
        assertTrue(((android.widget.TextView) root.findViewById(R.id.order_id_text)).getText().toString().matches("Order id: LS\\d{8}"));

        root.findViewById(R.id.confirm_button).performClick();
        assertEquals("You will be able to join the webinar once it has started", ShadowToast.getTextOfLatestToast());

        stale.binding.registerBtn.performClick();
        AppTest.waitUntil(() -> "You are already registered for this session".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Claim free seat", button(stale));
    }

    @Test
    public void aGuestIsOfferedLoginAndComesBackToTheSession() throws Exception {
        LiveSessionsLandingPageActivity activity = page(null, null, "live-quant-doubts");
        activity.binding.registerBtn.performClick();
        app.fragments.LoginBottomSheet sheet = shown(activity, app.fragments.LoginBottomSheet.class);
        sheet.requireView().findViewById(R.id.btn_login_google).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("live-quant-doubts", login.getStringExtra("sourceId"));
        assertTrue(activity.isFinishing());

        Activity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) screen.findViewById(R.id.email)).setText("neha@courses.example");
        ((EditText) screen.findViewById(R.id.password)).setText("neha2468");
        screen.findViewById(R.id.login_button).performClick();
        Intent home = AppTest.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        Intent back = started(LiveSessionsLandingPageActivity.class.getName());
        LiveSessionsLandingPageActivity again = Robolectric.buildActivity(LiveSessionsLandingPageActivity.class, back).setup().get();
        AppTest.waitUntil(() -> "Claim free seat".equals(button(again)));
        assertEquals("Quant doubt clearing", again.binding.titleText.getText().toString());
    }

    @Test
    public void aFullBatchSendsTheUserToTheCommunity() throws Exception {
        LiveSessionsLandingPageActivity full = page(null, null, "live-career-talk");
        assertEquals("Get notified for the upcoming session", button(full));
        assertEquals("The batch is full", full.binding.hurryUpLabel.getText().toString());
        assertEquals("Registrations closed", full.binding.genericChip.getText().toString());

        LiveSessionsLandingPageActivity activity = page("ravi@courses.example", "pass456", "live-career-talk");
        assertEquals("Start learning with the members", activity.binding.hurryUpLabel.getText().toString());
        activity.binding.registerBtn.performClick();
        assertEquals(MessageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPastSessionPlaysItsRecording() throws Exception {
        LiveSessionsLandingPageActivity activity = page("asha@courses.example", "secret123", "live-orientation");
        assertEquals("Webinar lapsed", activity.binding.genericChip.getText().toString());
        activity.binding.registerBtn.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getDataString(), player.getDataString().startsWith(ApiClient.BASE_URL + "livesession/live-orientation/index.m3u8?"));
        assertTrue(player.getBooleanExtra("is_live_session", false));
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(player.getDataString()).openConnection()).getResponseCode());

        // Ravi holds no seat in it: the recording is not served to his own token
        app.common.SessionUtility.getInstance(activity).clearSession();
        LiveSessionsLandingPageActivity other = page("ravi@courses.example", "pass456", "live-orientation");
        assertEquals("Access free recording", button(other));
        com.galridex.applicationlevel.ApplicationLevel app = com.galridex.applicationlevel.ApplicationLevel.getInstance();
        String his = player.getDataString().replaceAll("authToken=[^&]*&userId=[^&]*", "authToken=" + app.getSessionId() + "&userId=" + app.getUserId());
        assertEquals(403, ((java.net.HttpURLConnection) new java.net.URL(his).openConnection()).getResponseCode());
    }

    @Test
    public void joiningALiveSessionOpensItsMeeting() throws Exception {
        LiveSessionsLandingPageActivity activity = page("asha@courses.example", "secret123", "live-mock-interview");
        assertEquals("Join now", button(activity));
        activity.binding.registerBtn.performClick();
        Intent lobby = started(DyteLiveClassActivity.class.getName());
        assertTrue(lobby.getStringExtra("DYTE_PARTICIPANT_AUTH_TOKEN").endsWith(".stand-in"));
        DyteLiveClassActivity waiting = Robolectric.buildActivity(DyteLiveClassActivity.class, lobby).setup().get();
        Intent meeting = started(DyteMeetingActivity.class.getName());
        assertEquals(lobby.getStringExtra("DYTE_PARTICIPANT_AUTH_TOKEN"), meeting.getStringExtra("DYTE_PARTICIPANT_AUTH_TOKEN"));

        LiveSessionsLandingPageActivity zoom = open("live-office-hours");
        zoom.binding.registerBtn.performClick();
        Intent other = started(ZoomLiveClassActivity.class.getName());
        Activity screen = Robolectric.buildActivity(ZoomLiveClassActivity.class, other).setup().get();
        assertTrue(AppTest.visibleTexts(screen).contains("Meeting ID: 844 5566 7788"));
    }

    private static Intent lobby(String sessionId, boolean live, long secondsToStart) {
        return new Intent(RuntimeEnvironment.getApplication(), DyteLiveClassActivity.class).putExtra("ITEM_ID", sessionId).putExtra("COURSE_ID", "")
                .putExtra("START_DATE", "15 Jan 2030").putExtra("IS_LIVE", live).putExtra("TIME_TO_LIVE", secondsToStart);
    }

    @Test
    public void theLobbyCountsDownOrPollsUntilTheClassChanges() throws Exception {
        AppTest.logInToHome("asha@courses.example", "secret123");
        DyteLiveClassActivity soon = Robolectric.buildActivity(DyteLiveClassActivity.class, lobby("live-quant-doubts", false, 3600)).setup().get();
        assertEquals("Time to go live", ((android.widget.TextView) soon.findViewById(R.id.status_text)).getText().toString());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(((android.widget.TextView) soon.findViewById(R.id.countdown_text)).getText().toString().startsWith("00h:59m:5"));

        DyteLiveClassActivity later = Robolectric.buildActivity(DyteLiveClassActivity.class, lobby("live-quant-doubts", false, 3 * 86400)).setup().get();
        assertEquals("The class starts on 15 Jan 2030", ((android.widget.TextView) later.findViewById(R.id.status_text)).getText().toString());

        DyteLiveClassActivity ended = Robolectric.buildActivity(DyteLiveClassActivity.class, lobby("live-orientation", false, 0)).setup().get();
        assertEquals("The class has not started yet", ((android.widget.TextView) ended.findViewById(R.id.status_text)).getText().toString());
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        AppTest.waitUntil(() -> "Thanks for joining the orientation.".contentEquals(((android.widget.TextView) ended.findViewById(R.id.description_text)).getText()));

        DyteLiveClassActivity live = Robolectric.buildActivity(DyteLiveClassActivity.class, lobby("live-mock-interview", true, 0)).setup().get();
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("live-mock-interview", started(DyteMeetingActivity.class.getName()).getStringExtra("ITEM_ID"));
        assertTrue(backend.requests().contains("GET /readerapi/v1/courses/liveclasses/live-mock-interview/get"));
    }

    @Test
    public void aPaidSessionBoughtThroughTheGatewayReturnsToItsPageWithTheOrder() throws Exception {
        LiveSessionsLandingPageActivity page = page("ravi@courses.example", "pass456", "live-python-qa");
        assertEquals("Register for ₹499.0", button(page));
        page.binding.registerBtn.performClick();
        OrderDetailsActivity order = Robolectric.buildActivity(OrderDetailsActivity.class, started(OrderDetailsActivity.class.getName())).setup().get();
        AppTest.waitUntil(() -> AppTest.visibleTexts(order).containsAll(List.of("₹499", "Buy now")));
        ((android.widget.AutoCompleteTextView) order.findViewById(R.id.state_actv)).setText("Kerala", false);
        order.findViewById(R.id.btn_proceed).performClick();
        Intent gateway = started(RazorPayActivity.class.getName());
        String orderId = gateway.getStringExtra("ORDER_ID");
        PaymentGateway.payer = (name, reference, amount) -> {
            backend.checkout.order(orderId).addProperty("status", "paid");
            return "pay_" + reference;
        };
        try {
            Robolectric.buildActivity(RazorPayActivity.class, gateway).setup();
            PostPaymentActivity paid = Robolectric.buildActivity(PostPaymentActivity.class, started(PostPaymentActivity.class.getName())).setup().get();
            assertTrue(AppTest.visibleTexts(paid).contains("Payment successful"));
            paid.findViewById(R.id.payment_continue).performClick();
        } finally {
            PaymentGateway.payer = (name, reference, amount) -> null;
        }
        Intent back = started(LiveSessionsLandingPageActivity.class.getName());
        LiveSessionsLandingPageActivity session = Robolectric.buildActivity(LiveSessionsLandingPageActivity.class, back).setup().get();
        ConfirmationBottomSheet sheet = shown(session, ConfirmationBottomSheet.class);
        assertEquals("Order id: " + orderId, ((android.widget.TextView) sheet.requireView().findViewById(R.id.order_id_text)).getText().toString());
        assertEquals("Join waiting room", button(session));
    }

    /** A guest's payment for a session has gone through: the screen that asks him how to log in. */
    private static LiveSessionsPostPaymentActivity paidAsGuest() throws Exception {
        AppTest.logInToHome(null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostPaymentActivity.class).putExtra("RESPONSE", "success")
                .putExtra("is_live_session", true).putExtra("ITEM_ID", "live-python-qa").putExtra("ORDER_ID", "order-1")
                .putExtra("NAME", "").putExtra("EMAIL_ID", "nila@courses.example");
        Robolectric.buildActivity(PostPaymentActivity.class, intent).setup().get().findViewById(R.id.payment_continue).performClick();
        return Robolectric.buildActivity(LiveSessionsPostPaymentActivity.class, started(LiveSessionsPostPaymentActivity.class.getName())).setup().get();
    }

    @Test
    public void afterPayingTheBuyerChoosesHowToLogIn() throws Exception {
        LiveSessionsPostPaymentActivity activity = paidAsGuest();
        app.fragments.LoginBottomSheet sheet = shown(activity, app.fragments.LoginBottomSheet.class);
        assertNotNull(AppTest.findText(sheet.requireView(), "Registration successful"));
        sheet.requireView().findViewById(R.id.btn_login_email_otp).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmailPhoneLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("nila@courses.example", login.getStringExtra("EMAIL_ID"));
        assertEquals("order-1", login.getStringExtra("ORDER_ID"));
        assertTrue(login.getBooleanExtra("is_login_with_email_otp", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterPayingThePasswordLoginHasTheBuyersEmail() throws Exception {
        LiveSessionsPostPaymentActivity activity = paidAsGuest();
        shown(activity, app.fragments.LoginBottomSheet.class).requireView().findViewById(R.id.btn_login_google).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("nila@courses.example", ((EditText) login.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void aPaidRegistrationWithoutAGatewaySaysSoAndStays() throws Exception {
        com.google.gson.JsonObject settings = backend.settings("org-1");
        com.google.gson.JsonElement gateway = settings.remove("paymentGateway");
        try {
            LiveSessionsLandingPageActivity paid = page("asha@courses.example", "secret123", "live-python-qa");
            paid.binding.registerBtn.performClick();
            assertEquals("No payment gateway is set up for this store. Please contact the academy.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(paid).getNextStartedActivity());
            assertFalse(paid.isFinishing());
        } finally {
            if (gateway != null)
                settings.add("paymentGateway", gateway);
        }
    }
}
