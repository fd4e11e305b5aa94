package com.galridex.reader.home.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.ChangePasswordActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.spbmacademy.courses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.time.Duration;
import java.util.List;

import app.common.LocaleHelper;
import app.common.SessionUtility;
import backend.StubBackend;
import support.AppTest;

/** Settings, from Home's drawer: links, blocked accounts, password, language, deleting the account. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
    }

    private SettingsActivity settings(String email, String password) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppTest.logInToHome(email, password)).setup().get();
        TextView row = home.findViewById(R.id.txt_settings);
        assertEquals("Settings", row.getText().toString());
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
    }

    @Test
    public void settingsOpenFromTheDrawerWithTheirRows() throws Exception {
        SettingsActivity settings = settings("asha@courses.example", "secret123");
        List<String> texts = AppTest.visibleTexts(settings);
        for (String row : new String[] {"Version 1.0", "Blocked accounts", "Change password", "Terms of use", "Privacy policy", "Delete account"})
            assertTrue(row, texts.contains(row));
        AppTest.tap(settings, "Terms of use");
        Intent terms = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("https://courses.example/termsofuse?mobile", terms.getStringExtra("URL"));
        AppTest.tap(settings, "Change password");
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        AppTest.tap(settings, "Blocked accounts");
        assertEquals(BlockedUsersActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPickedLanguageIsKeptAndTheAppRestartsIntoHomeInIt() throws Exception {
        SettingsActivity settings = settings("asha@courses.example", "secret123");
        Spinner languages = settings.findViewById(R.id.language_spinner);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.language_layout).getVisibility());
        // what the spinner tells once the user's pick is laid out
        languages.getOnItemSelectedListener().onItemSelected(languages, languages.getAdapter().getView(5, null, languages), 5, 5);
        assertEquals("हिंदी", languages.getAdapter().getItem(5));
        assertEquals("hi", LocaleHelper.getLanguage(settings));
        assertEquals("hi", SessionUtility.getInstance(settings).getString("language"));
        // the restart ends the process; here it is stopped at its exit
        SecurityManager none = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(none);
        }
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        ((ApplicationLevel) RuntimeEnvironment.getApplication()).clearTranslations(); // a new process
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, restart).setup().get();
        assertEquals("ब्लॉग", ((TextView) home.findViewById(R.id.txt_blog)).getText().toString());
    }

    @Test
    public void deletingTheAccountRemovesItAndReturnsToLogin() throws Exception {
        SettingsActivity settings = settings("dev@courses.example", "dev12345");
        AppTest.tap(settings, "Delete account");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete account", ((TextView) confirm.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != confirm);
        AlertDialog deleted = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your account has been deleted.", ((TextView) deleted.findViewById(android.R.id.message)).getText().toString());
        assertTrue(backend.requests().contains("POST /readerapi/users/user-dev/deleteOwnProfile"));
        deleted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(SessionUtility.getInstance(settings).isLoggedIn());
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((android.widget.EditText) again.findViewById(R.id.email)).setText("dev@courses.example");
        ((android.widget.EditText) again.findViewById(R.id.password)).setText("dev12345");
        again.findViewById(R.id.login_button).performClick();
        TextView error = again.findViewById(R.id.login_error);
        AppTest.waitUntil(() -> error.getText().length() > 0);
        assertEquals("Invalid email or password", error.getText().toString());
    }
}
