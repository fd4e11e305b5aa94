package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.reciever.DownloadService;
import com.galridex.reader.onboarding.activities.CreateNewAccountActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.google.android.material.tabs.TabLayout;
import com.spbmacademy.courses.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.common.SessionUtility;
import backend.StubBackend;
import support.AppTest;

/** The app's start: splash, organisation settings, device check, login and Home. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
    }

    @After
    public void restoreSettings() {
        backend.settings("org-1").addProperty("allowRootedDevices", true);
        backend.settings("org-1").addProperty("playIntegrityAPIsEnabled", false);
        backend.settings("org-1").addProperty("ssoEnabled", false);
    }

    private SessionUtility session() {
        return SessionUtility.getInstance(RuntimeEnvironment.getApplication());
    }

    private LoginActivity login(String email, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("GO_TO_TAB", "LIBRARY");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    @Test
    public void applicationStartsAsTheSessionHolder() {
        ApplicationLevel app = (ApplicationLevel) RuntimeEnvironment.getApplication();
        assertSame(app, ApplicationLevel.getInstance());
        app.setUserId("user-7");
        app.userId = "";
        assertEquals("user-7", app.getUserId());
    }

    @Test
    public void firstLaunchReadsOrganisationSettingsThenOpensLogin() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = AppTest.nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(backend.requests().contains("GET /readerapi/organizations/domainName"));
        assertEquals("org-1", session().getSalt());
        assertFalse(session().getString("country_info").isEmpty());
    }

    @Test
    public void loginWithPasswordStoresSessionAndOpensHomeOnTab() throws Exception {
        login("asha@courses.example", "secret123");
        Intent home = AppTest.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(session().isLoggedIn());
        assertFalse(ApplicationLevel.getInstance().getSessionId().isEmpty());
        assertEquals("Asha Menon", session().getUserField("name"));

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        TabLayout tabs = activity.findViewById(R.id.home_tabs);
        assertEquals("Library", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
    }

    @Test
    public void wrongPasswordShowsErrorAndStays() throws Exception {
        LoginActivity activity = login("asha@courses.example", "wrong");
        TextView error = activity.findViewById(R.id.login_error);
        AppTest.waitUntil(() -> error.getText().length() > 0);
        assertEquals(activity.getString(R.string.login_failed), error.getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(session().isLoggedIn());
    }

    @Test
    public void relaunchWithStoredSessionLogsInSilentlyToHome() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), AppTest.nextStartedActivity().getComponent().getClassName());
        login("ravi@courses.example", "pass456");
        assertEquals(HomeActivity.class.getName(), AppTest.nextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(HomeActivity.class.getName(), AppTest.nextStartedActivity().getComponent().getClassName());
        long logins = backend.requests().stream().filter("POST /readerapi/login"::equals).count();
        assertTrue(logins >= 2);
    }

    @Test
    public void aRequestWhoseSessionTimedOutLogsInAgainAndIsSentOnceMore() throws Exception {
        AppTest.logInToHome("asha@courses.example", "secret123");
        ApplicationLevel.getInstance().setSessionAuthToken("timed-out");
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("country", null);
        api.client.ApiResponse profile = api.client.ApiClient.get(backend.baseUrl() + "user/getById", params);
        assertEquals(200, profile.getStatusCode());
        assertTrue(profile.getBody().contains("Asha Menon"));
        ApplicationLevel.getInstance().setSessionAuthToken("timed-out");
        assertEquals(404, api.client.ApiClient.get("userfeed/no-such-post/get", new java.util.HashMap<>()).getStatusCode());
    }

    @Test
    public void aSingleSignOnLoginFromTheStartIsOnTheSsoPageAndTheRelaunchLogsInSilentlyWithItsToken() throws Exception {
        backend.settings("org-1").addProperty("ssoEnabled", true);
        backend.settings("org-1").addProperty("ssoLoginUrl", backend.baseUrl() + "sso/login");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Robolectric.buildActivity(LoginActivity.class, AppTest.nextStartedActivity()).setup();
        Intent intent = AppTest.nextStartedActivity();
        assertEquals(backend.baseUrl() + "sso/login", intent.getStringExtra("URL"));
        SSOActivity sso = Robolectric.buildActivity(SSOActivity.class, intent).setup().get();
        assertTrue(AppTest.signInOnSsoPage(sso, "asha@courses.example", "secret").contains("Invalid email or password"));
        AppTest.signInOnSsoPage(sso, "asha@courses.example", "secret123");
        assertEquals(HomeActivity.class.getName(), AppTest.nextStartedActivity().getComponent().getClassName());
        long logins = backend.requests().stream().filter("POST /readerapi/login"::equals).count();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(HomeActivity.class.getName(), AppTest.nextStartedActivity().getComponent().getClassName());
        assertEquals(logins + 1, backend.requests().stream().filter("POST /readerapi/login"::equals).count());
        assertEquals("Asha Menon", session().getUserField("name"));
    }

    @Test
    public void pendingCartOpensSignUp() throws Exception {
        session().putString("cart_bundle", "{\"EMAIL_ID\":\"new@courses.example\",\"COURSE_ID\":\"course-1\"}");
        session().putString("cart_response", "{\"cartId\":\"cart-1\"}");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent signUp = AppTest.nextStartedActivity();
        assertEquals(CreateNewAccountActivity.class.getName(), signUp.getComponent().getClassName());
        CreateNewAccountActivity screen = Robolectric.buildActivity(CreateNewAccountActivity.class, signUp).setup().get();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void notificationOfAPdfBookOpensItsReader() throws Exception {
        Intent book = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class)
                .putExtra("BOOK_TYPE", "pdf").putExtra("BOOK_ID_EXIST", "book-1").putExtra("BOOK_TITLE", "Algebra");
        Robolectric.buildActivity(SplashScreenActivity.class, book).setup();
        Intent next = AppTest.nextStartedActivity();
        assertEquals(MainPdfReaderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("book-1", next.getStringExtra("BOOK_ID_EXIST"));
    }

    @Test
    public void aBooksNotificationOpensItsReaderAndNothingOverIt() throws Exception {
        Intent book = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class)
                .putExtra("BOOK_TYPE", "pdf").putExtra("BOOK_ID_EXIST", "book-1").putExtra("BOOK_TITLE", "Algebra");
        Robolectric.buildActivity(SplashScreenActivity.class, book).setup();
        assertEquals(MainPdfReaderActivity.class.getName(), AppTest.nextStartedActivity().getComponent().getClassName());
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20))
            ShadowLooper.idleMainLooper();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void offersLinkOpensLoginThenHomeOnTheStoreTabAmongTheTabsThatShowSomething() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        AppTest.nextStartedActivity();
        Intent link = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class)
                .putExtra("data_url", "https://courses.example/static/offers");
        Robolectric.buildActivity(SplashScreenActivity.class, link).setup();
        Intent next = AppTest.nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("REFERRERS", next.getStringExtra("GO_TO_TAB"));
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) screen.findViewById(R.id.email)).setText("asha@courses.example");
        ((EditText) screen.findViewById(R.id.password)).setText("secret123");
        screen.findViewById(R.id.login_button).performClick();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppTest.nextStartedActivity()).setup().get();
        TabLayout tabs = home.findViewById(R.id.home_tabs);
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(java.util.List.of("Store", "Library", "Community", "Chat"), titles);
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    @Test
    public void relaunchWithAChangedPasswordReturnsToLoginWithTheServersMessage() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        AppTest.nextStartedActivity();
        session().saveLoginSession("asha@courses.example", "old-password", "", "", "user-asha", "stale-token");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = AppTest.nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Invalid email or password", next.getStringExtra("ERROR_MESSAGE"));
        assertFalse(session().isLoggedIn());
    }

    @Test
    public void pendingDownloadsAreResumedWhenTheAppStarts() {
        ApplicationLevel app = (ApplicationLevel) RuntimeEnvironment.getApplication();
        session().setResumeDownloadPending(true);
        app.onCreate();
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("RESUME_DOWNLOAD", false));
        assertFalse(session().isResumeDownloadPending());
    }

    @Test
    public void integrityCheckTurnedOnIsRefusedWithAlert() throws Exception {
        backend.settings("org-1").addProperty("allowRootedDevices", false);
        backend.settings("org-1").addProperty("playIntegrityAPIsEnabled", true);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("002"));
        assertTrue(backend.requests().contains("POST /t/api/appbuilder/public/android/play-integrity/validate"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void safetyNetCheckThatTheDeviceCannotPassShowsAlert() throws Exception {
        backend.settings("org-1").addProperty("allowRootedDevices", false);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("003"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
