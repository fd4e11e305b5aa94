package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.spbmacademy.courses.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.AppTest;

/** The no-connection screen that the splash opens when it can't reach the backend. */
@RunWith(RobolectricTestRunner.class)
public class NoConnectionActivityTest {

    @Test
    public void retryStartsTheAppAgainFromTheSplash() throws Exception {
        NoConnectionActivity activity = Robolectric.buildActivity(NoConnectionActivity.class).setup().get();
        activity.findViewById(R.id.no_connection_retry).performClick();
        Intent next = AppTest.nextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
