package com.galridex.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galridex.reader.home.activities.HomeActivity;
import com.google.gson.JsonObject;
import com.spbmacademy.courses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.StubBackend;
import support.AppTest;

/** Refer & earn, from Home's drawer when the organisation turns it on: the code, its terms, the invite. */
@RunWith(RobolectricTestRunner.class)
public class ReferNEarnActivityTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
    }

    @Test
    public void theCodeAndTermsShowAndTheInviteIsShared() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppTest.logInToHome("asha@courses.example", "secret123")).setup().get();
        TextView row = home.findViewById(R.id.txt_refer_earn);
        assertEquals("Refer & earn", row.getText().toString());
        row.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ReferNEarnActivity.class.getName(), next.getComponent().getClassName());
        ReferNEarnActivity screen = Robolectric.buildActivity(ReferNEarnActivity.class, next).setup().get();
        assertEquals("ASHA42", ((TextView) screen.findViewById(R.id.refral_code)).getText().toString());
        String terms = shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        for (String term : new String[] {"You can refer up to 10 friends.", "you get 50 coins.", "your friend gets 25 coins.",
                "you get 100 coins.", "1 coins = ₹2.0"})
            assertTrue(term, terms.contains(term));
        screen.findViewById(R.id.more_options_button).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Use my code ASHA42 to join SPBM Academy. You get 25 coins when you sign up. "
                + "Get the app: https://play.google.com/store/apps/details?id=com.spbmacademy.courses", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theRowIsHiddenWhenTheOrganisationTurnsItOff() throws Exception {
        JsonObject referEarn = backend.settings("org-1").getAsJsonObject("referEarnSettings");
        referEarn.addProperty("enabled", false);
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppTest.logInToHome("asha@courses.example", "secret123")).setup().get();
            assertEquals(View.GONE, home.findViewById(R.id.txt_refer_earn).getVisibility());
            assertEquals(View.VISIBLE, home.findViewById(R.id.txt_settings).getVisibility());
        } finally {
            referEarn.addProperty("enabled", true);
        }
    }
}
