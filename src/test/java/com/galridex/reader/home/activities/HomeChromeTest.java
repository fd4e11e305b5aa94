package com.galridex.reader.home.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.galridex.reader.activity.NotificationActivity;
import com.spbmacademy.courses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.common.SessionUtility;
import backend.StubBackend;
import support.AppTest;

/** Home's chrome around the Store tab: the drawer with the organisation's links, the bell and the cart badge. */
@RunWith(RobolectricTestRunner.class)
public class HomeChromeTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
    }

    private HomeActivity home(String email, String password) throws Exception {
        return Robolectric.buildActivity(HomeActivity.class, AppTest.logInToHome(email, password)).setup().get();
    }

    @Test
    public void menuOpensTheDrawerWithTheOrganisationsLinks() throws Exception {
        HomeActivity activity = home("asha@courses.example", "secret123");
        activity.findViewById(R.id.iv_menu).performClick();
        // the drawer slides in as frames are drawn
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30 && !activity.binding.drawerLayout.isDrawerOpen(Gravity.START); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(frame);
        }
        assertTrue(activity.binding.drawerLayout.isDrawerOpen(Gravity.START));
        List<String> texts = AppTest.visibleTexts(activity);
        for (String row : new String[] {"Asha Menon", "Blog", "FAQ", "About us", "Contact us", "Version 1.0", "Become an affiliate"})
            assertTrue(row, texts.contains(row));
        assertFalse(texts.contains("Chat with us"));
        assertEquals(View.GONE, activity.findViewById(R.id.ib_facebook).getVisibility());
        activity.findViewById(R.id.ib_youtube).performClick();
        assertEquals("https://youtube.example/@coursesexample", shadowOf(activity).getNextStartedActivity().getDataString());
        AppTest.tap(activity, "Blog");
        Intent blog = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        assertEquals("https://courses.example/blog", blog.getDataString());
    }

    @Test
    public void becomingAnAffiliateIsAskedOfTheServer() throws Exception {
        HomeActivity activity = home("asha@courses.example", "secret123");
        activity.findViewById(R.id.txt_become_affiliate).performClick();
        AppTest.waitUntil(() -> "You are now an affiliate".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backend.requests().contains("POST /readerapi/users/becomeAffiliate"));
    }

    @Test
    public void theBellAsksAGuestToLogIn() throws Exception {
        HomeActivity guest = home(null, null);
        guest.findViewById(R.id.iv_notification).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Log in to see your notifications.", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, guest.findViewById(R.id.txt_become_affiliate).getVisibility());
    }

    @Test
    public void theBellOpensAUsersNotifications() throws Exception {
        HomeActivity user = home("asha@courses.example", "secret123");
        user.findViewById(R.id.iv_notification).performClick();
        assertEquals(NotificationActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCartBadgeCountsTheCartsItems() throws Exception {
        Intent intent = AppTest.logInToHome("asha@courses.example", "secret123");
        SessionUtility.getInstance(RuntimeEnvironment.getApplication())
                .putString("cart_items", "[{\"_id\":\"course-python\"},{\"_id\":\"course-reasoning\"}]");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        TextView badge = activity.findViewById(R.id.tv_cart_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
    }
}
