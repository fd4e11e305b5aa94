package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

/** Changing the password from Settings: the screen's checks, then the server's. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
    }

    private ChangePasswordActivity screen(String email, String password) throws Exception {
        AppTest.logInToHome(email, password);
        return Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
    }

    private void save(ChangePasswordActivity screen, String current, String next, String again) {
        ((EditText) screen.findViewById(R.id.current_password)).setText(current);
        ((EditText) screen.findViewById(R.id.new_password)).setText(next);
        ((EditText) screen.findViewById(R.id.confirm_new_password)).setText(again);
        screen.findViewById(R.id.save_password_button).performClick();
    }

    private String error(ChangePasswordActivity screen, int id) {
        TextView error = screen.findViewById(id);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }

    @Test
    public void theFieldsAreCheckedBeforeTheServerIsAsked() throws Exception {
        ChangePasswordActivity screen = screen("ravi@courses.example", "pass456");
        save(screen, "", "", "");
        assertEquals("Enter your current password.", error(screen, R.id.txt_current_password_error));
        save(screen, "pass456", "abc", "abc");
        assertEquals("The password needs at least 6 characters", error(screen, R.id.txt_new_password_error));
        save(screen, "pass456", "newpass1", "newpass2");
        assertEquals("The passwords do not match.", error(screen, R.id.txt_repeat_new_password_error));
        save(screen, "not-mine", "newpass1", "newpass1");
        assertEquals("The current password is not correct.", error(screen, R.id.txt_current_password_error));
        assertFalse(screen.isFinishing());
        assertFalse(backend.requests().contains("POST /readerapi/users/user-ravi/changePassword"));
    }

    @Test
    public void theNewPasswordIsSetAndTheNextStartLogsInWithIt() throws Exception {
        ChangePasswordActivity screen = screen("kiran@courses.example", "kiran123");
        save(screen, "kiran123", "kiran456", "kiran456");
        AppTest.waitUntil(screen::isFinishing);
        assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests().contains("POST /readerapi/users/user-kiran/changePassword"));
        assertEquals("kiran456", SessionUtility.getInstance(RuntimeEnvironment.getApplication()).getLoginCredentials().get("password"));
        // the splash logs in again silently with the stored password
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(HomeActivity.class.getName(), AppTest.nextStartedActivity().getComponent().getClassName());
    }
}
