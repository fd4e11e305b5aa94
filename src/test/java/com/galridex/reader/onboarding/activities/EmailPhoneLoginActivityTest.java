package com.galridex.reader.onboarding.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.galridex.reader.home.activities.HomeActivity;
import com.spbmacademy.courses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.common.SessionUtility;
import backend.StubBackend;
import support.AppTest;

/** Log in with a one-time code sent to the user's email. */
@RunWith(RobolectricTestRunner.class)
public class EmailPhoneLoginActivityTest {

    private static final String EMAIL = "asha@courses.example";
    private static final String PHONE = "+919876543210";
    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
    }

    private EmailPhoneLoginActivity requestCode() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmailPhoneLoginActivity.class)
                .putExtra("is_login_with_email_otp", true).putExtra("EMAIL_ID", EMAIL).putExtra("GO_TO_TAB", "LIBRARY");
        EmailPhoneLoginActivity activity = Robolectric.buildActivity(EmailPhoneLoginActivity.class, intent).setup().get();
        activity.findViewById(R.id.send_code_button).performClick();
        View otp = activity.findViewById(R.id.otp_layout);
        AppTest.waitUntil(() -> otp.getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void emailCodeLogsInAndOpensHome() throws Exception {
        EmailPhoneLoginActivity activity = requestCode();
        ((EditText) activity.findViewById(R.id.otp_input)).setText(backend.lastOtp(EMAIL));
        activity.findViewById(R.id.verify_button).performClick();
        Intent home = AppTest.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        SessionUtility session = SessionUtility.getInstance(activity);
        assertEquals(EMAIL, session.getEmail());
        assertFalse(session.getString("loginToken").isEmpty());
    }

    @Test
    public void phoneCodeLogsInAsAnOtpSession() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmailPhoneLoginActivity.class)
                .putExtra("is_login_with_email_otp", false);
        EmailPhoneLoginActivity activity = Robolectric.buildActivity(EmailPhoneLoginActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.login_id_input)).setText(PHONE);
        activity.findViewById(R.id.send_code_button).performClick();
        View otp = activity.findViewById(R.id.otp_layout);
        AppTest.waitUntil(() -> otp.getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.otp_input)).setText(backend.lastOtp(PHONE));
        activity.findViewById(R.id.verify_button).performClick();
        assertEquals(HomeActivity.class.getName(), AppTest.nextStartedActivity().getComponent().getClassName());
        SessionUtility session = SessionUtility.getInstance(activity);
        assertEquals("otp", session.getLoginType());
        assertEquals(PHONE, session.getPhone());
    }

    @Test
    public void wrongCodeShowsErrorAndStays() throws Exception {
        EmailPhoneLoginActivity activity = requestCode();
        ((EditText) activity.findViewById(R.id.otp_input)).setText("000000".equals(backend.lastOtp(EMAIL)) ? "111111" : "000000");
        activity.findViewById(R.id.verify_button).performClick();
        AppTest.waitUntil(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(SessionUtility.getInstance(activity).isLoggedIn());
    }
}
