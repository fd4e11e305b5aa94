package com.galridex.reader.home.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.spbmacademy.courses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import support.AppTest;

/** Settings' blocked accounts: the users the server holds as blocked by the logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class BlockedUsersActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTest.backend();
    }

    private BlockedUsersActivity blockedUsers(String email, String password) throws Exception {
        AppTest.logInToHome(email, password);
        return Robolectric.buildActivity(BlockedUsersActivity.class).setup().get();
    }

    @Test
    public void theBlockedUsersAreListed() throws Exception {
        BlockedUsersActivity screen = blockedUsers("asha@courses.example", "secret123");
        AppTest.waitUntil(() -> AppTest.visibleTexts(screen).contains("Anita Nair"));
        List<String> texts = AppTest.visibleTexts(screen);
        assertTrue(texts.contains("Blocked accounts"));
        assertTrue(texts.contains("Ravi Kumar"));
        assertEquals(View.GONE, screen.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void noBlockedUserShowsTheEmptyState() throws Exception {
        BlockedUsersActivity screen = blockedUsers("ravi@courses.example", "pass456");
        AppTest.waitUntil(() -> screen.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
        assertTrue(AppTest.visibleTexts(screen).contains("You have not blocked anyone yet."));
    }
}
