package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.spbmacademy.courses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.common.SessionUtility;
import backend.StubBackend;
import support.AppTest;

/** Institute login: from the login screen of an organisation that turns it on, by CLID or email. */
@RunWith(RobolectricTestRunner.class)
public class InstituteUserLoginActivityTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
    }

    /** The app's start, the login screen's institute link, and the institute screen once its list has come. */
    private InstituteUserLoginActivity instituteLogin() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, AppTest.nextStartedActivity()).setup().get();
        login.findViewById(R.id.institute_login).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(InstituteUserLoginActivity.class.getName(), next.getComponent().getClassName());
        InstituteUserLoginActivity screen = Robolectric.buildActivity(InstituteUserLoginActivity.class, next).setup().get();
        AppTest.waitUntil(() -> screen.findViewById(R.id.login_button) != null);
        return screen;
    }

    private void logIn(InstituteUserLoginActivity screen, String emailOrClid, String password) {
        ((EditText) screen.findViewById(R.id.email_id)).setText(emailOrClid);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void aLearnerLogsInByClidAndReachesHome() throws Exception {
        InstituteUserLoginActivity screen = instituteLogin();
        assertEquals("North Campus", ((Spinner) screen.findViewById(R.id.institute_spinner)).getSelectedItem());
        logIn(screen, "NC1001", "campus789");
        Intent home = AppTest.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("IS_FROM_LOGIN_REGISTER", false));
        SessionUtility session = SessionUtility.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("inst-north", session.getPubId());
        assertEquals("anita@courses.example", session.getEmail());
        assertEquals("Anita Nair", session.getUserName());
        assertTrue(backend.requests().contains("GET /readerapi/bs/organizations/org-1/institutes/list"));
        assertTrue(backend.requests().contains("GET /readerapi/user/get"));
    }

    @Test
    public void emptyFieldsAreAskedForAndAWrongPasswordShowsTheServersError() throws Exception {
        InstituteUserLoginActivity screen = instituteLogin();
        screen.findViewById(R.id.login_button).performClick();
        assertEquals("Please enter Enter Email Id or CLID.",
                String.valueOf(((TextInputLayout) screen.findViewById(R.id.input_layout_email_id)).getError()));
        logIn(screen, "anita@courses.example", "wrong-pass");
        AppTest.waitUntil(() -> {
            Dialog alert = ShadowDialog.getLatestDialog();
            TextView message = alert == null ? null : alert.findViewById(android.R.id.message);
            return message != null && "Invalid email or password".equals(message.getText().toString());
        });
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(SessionUtility.getInstance(RuntimeEnvironment.getApplication()).isLoggedIn());
    }
}
