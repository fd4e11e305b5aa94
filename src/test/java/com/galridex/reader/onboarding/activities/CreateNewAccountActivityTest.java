package com.galridex.reader.onboarding.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.SSOActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.spbmacademy.courses.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.common.SessionUtility;
import backend.StubBackend;
import support.AppTest;

/** Create an account on the sign-up screen that the splash opens for a cart left pending. */
@RunWith(RobolectricTestRunner.class)
public class CreateNewAccountActivityTest {

    private CreateNewAccountActivity signUp(String name, String email, String password) throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        AppTest.nextStartedActivity(); // the first launch reads the organisation, then asks to log in
        SessionUtility session = SessionUtility.getInstance(RuntimeEnvironment.getApplication());
        session.putString("cart_bundle", "{\"COURSE_ID\":\"course-1\"}");
        session.putString("cart_response", "{\"cartId\":\"cart-1\"}");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent intent = AppTest.nextStartedActivity();
        CreateNewAccountActivity activity = Robolectric.buildActivity(CreateNewAccountActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.name_input)).setText(name);
        ((EditText) activity.findViewById(R.id.email_input)).setText(email);
        ((EditText) activity.findViewById(R.id.password_input)).setText(password);
        activity.findViewById(R.id.submit_button).performClick();
        return activity;
    }

    @Test
    public void newAccountIsCreatedLoggedInAndOpensHome() throws Exception {
        StubBackend backend = AppTest.backend();
        CreateNewAccountActivity activity = signUp("Meera Das", "meera@courses.example", "garden7");
        Intent home = AppTest.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("IS_SIGN_UP", false));
        assertTrue(backend.requests().contains("POST /readerapi/users"));
        SessionUtility session = SessionUtility.getInstance(activity);
        assertEquals("meera@courses.example", session.getEmail());
        assertEquals("", session.getString("cart_bundle"));
    }

    @Test
    public void theLoginScreenOffersSignUpWhenTheOrganisationAllowsIt() throws Exception {
        AppTest.backend();
        assertFalse(AppTest.visibleTexts(Robolectric.buildActivity(LoginActivity.class).setup().get()).contains("Sign up"));
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, AppTest.nextStartedActivity()).setup().get();
        AppTest.tap(login, "Sign up");
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(CreateNewAccountActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("IS_SIGN_UP", false));
        CreateNewAccountActivity activity = Robolectric.buildActivity(CreateNewAccountActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.name_input)).setText("Tara Sen");
        ((EditText) activity.findViewById(R.id.email_input)).setText("tara@courses.example");
        ((EditText) activity.findViewById(R.id.password_input)).setText("lotus99");
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals(HomeActivity.class.getName(), AppTest.nextStartedActivity().getComponent().getClassName());
        assertEquals("tara@courses.example", SessionUtility.getInstance(activity).getEmail());
    }

    @Test
    public void takenEmailShowsTheServersMessageAndStays() throws Exception {
        AppTest.backend();
        CreateNewAccountActivity activity = signUp("Asha", "asha@courses.example", "another1");
        AppTest.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("An account with this email already exists"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withSingleSignOnSignUpIsTheSsoPageWhichRefusesAForeignTokenThenOpensTheBillingForm() throws Exception {
        StubBackend backend = AppTest.backend();
        backend.settings("org-1").addProperty("ssoEnabled", true);
        backend.settings("org-1").addProperty("ssoSignupUrl", backend.baseUrl() + "sso/signup");
        try {
            AppTest.logInToHome(null, null);
            Robolectric.buildActivity(CreateNewAccountActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    CreateNewAccountActivity.class).putExtra("IS_CART_READY", "true")).setup();
            SSOActivity sso = Robolectric.buildActivity(SSOActivity.class, AppTest.nextStartedActivity()).setup().get();
            WebView page = (WebView) ((ViewGroup) sso.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(backend.baseUrl() + "sso/signup", shadowOf(page).getLastLoadedUrl());
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, backend.baseUrl() + "sso/signup?token=forged");
            AppTest.waitUntil(() -> "Please log in again.".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(SessionUtility.getInstance(sso).isLoggedIn());
            AppTest.signInOnSsoPage(sso, "ravi@courses.example", "pass456");
            assertEquals(BillingDetailsActivity.class.getName(), AppTest.nextStartedActivity().getComponent().getClassName());
            assertEquals("ravi@courses.example", SessionUtility.getInstance(sso).getEmail());
        } finally {
            backend.settings("org-1").addProperty("ssoEnabled", false);
        }
    }
}
