package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.common.SessionUtility;
import backend.StubBackend;

/** Shared by the tests: one backend stand-in for the JVM, and waits for the app's background work. */
public final class AppTest {

    private static StubBackend backend;

    private AppTest() {
    }

    /** Starts the backend stand-in once and points the app's API setting at it; resets per-process singletons. */
    public static StubBackend backend() throws Exception {
        if (backend == null) {
            backend = StubBackend.start(0);
            System.setProperty("api.base.url", backend.baseUrl());
            System.setProperty("community.api.url", backend.community().getBaseUrl());
            System.setProperty("community.socket.url", backend.community().getBaseUrl().replace("http:", "ws:"));
            // OkHttp (behind Retrofit) reads the JVM's trust store rather than the default SSLContext.
            System.setProperty("javax.net.ssl.trustStore", System.getProperty("stub.keystore", "target/stub-tls.p12"));
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        Field instance = SessionUtility.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the Application was created before the reset: it keeps this test's session store too
        Field preferences = com.galridex.applicationlevel.ApplicationLevel.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(RuntimeEnvironment.getApplication(), SessionUtility.getInstance(RuntimeEnvironment.getApplication()));
        // screens' reload flags are static: an earlier test's flag would reload a later test's screen under it
        com.galridex.reader.activity.CourseTocActivity2.shouldRefresh = false;
        com.galridex.reader.home.activities.HomeActivity.shouldRefresh = false;
        com.galridex.reader.home.activities.HomeActivity.shouldReload = false;
        // so are the cart's and checkout's notes that a guest left them for the login screen
        common.AppUtils.cartRedirect = common.AppUtils.loginFromCheckout = false;
        return backend;
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; backend saw " + (backend == null ? "nothing" : backend.requests()));
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The next activity the app starts, waiting for its background work. */
    public static Intent nextStartedActivity() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Starts the app as a user would: the splash reads the organisation's settings, the login
     * screen logs in with email and password; returns the Home intent it opens (null logs in no one).
     */
    public static Intent logInToHome(String email, String password) throws Exception {
        org.robolectric.Robolectric.buildActivity(com.galridex.reader.activity.SplashScreenActivity.class).setup();
        Intent login = nextStartedActivity();
        if (login.getComponent().getClassName().equals(com.galridex.reader.home.activities.HomeActivity.class.getName()))
            return login;
        if (email == null)
            return new Intent(RuntimeEnvironment.getApplication(), com.galridex.reader.home.activities.HomeActivity.class);
        Activity screen = org.robolectric.Robolectric.buildActivity(
                com.galridex.reader.onboarding.activities.LoginActivity.class, login).setup().get();
        ((android.widget.EditText) screen.findViewById(com.spbmacademy.courses.R.id.email)).setText(email);
        ((android.widget.EditText) screen.findViewById(com.spbmacademy.courses.R.id.password)).setText(password);
        screen.findViewById(com.spbmacademy.courses.R.id.login_button).performClick();
        return nextStartedActivity();
    }

    /**
     * The learner signs in on the single sign-on page of the screen's web view, as its browser would:
     * the form goes to the page, and the page's redirect to the web view's client. Returns the page's
     * answer when it sends no redirect.
     */
    public static String signInOnSsoPage(Activity screen, String email, String password) throws Exception {
        android.webkit.WebView page = (android.webkit.WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        java.net.HttpURLConnection form = (java.net.HttpURLConnection) new java.net.URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.getOutputStream().write(("email=" + email + "&password=" + password).getBytes());
        if (form.getResponseCode() != 302)
            return new String(form.getInputStream().readAllBytes());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, form.getHeaderField("Location"));
        return null;
    }

    /** The first visible text view below root that shows text, or null. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the text where it first shows: the nearest view around it that takes a tap (its card). */
    public static void tap(Activity activity, String text) throws InterruptedException {
        waitUntil(() -> findText(activity.getWindow().getDecorView(), text) != null);
        View view = findText(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
    }

    /** The texts a user sees on the screen. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
