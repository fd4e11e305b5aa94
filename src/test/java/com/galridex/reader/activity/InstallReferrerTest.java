package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.SessionUtility;
import backend.StubBackend;
import support.AppTest;

/** First launch reads the install referrer from the Play Store and keeps a campaign's utm values. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    private static final String STORE = "com.android.vending";
    private static final ComponentName SERVICE =
            new ComponentName(STORE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    /** The device's Play Store, answering this install's referrer. */
    private static void playStoreReferring(String referrer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = STORE;
        store.versionCode = 90000000;
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(SERVICE,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle reply = new Bundle();
                reply.putString("install_referrer", referrer);
                return reply;
            }
        });
    }

    @Test
    public void marketingCampaignKeepsUtmValuesAndReportsTheInstall() throws Exception {
        StubBackend backend = AppTest.backend();
        playStoreReferring("utm_source=marketing-coms-mail&utm_medium=email&utm_content=banner&utm_campaign=spring");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        SessionUtility session = SessionUtility.getInstance(RuntimeEnvironment.getApplication());
        AppTest.waitUntil(() -> !session.getSetting("utm_params").isEmpty());
        JSONObject utm = new JSONObject(session.getSetting("utm_params"));
        assertEquals("marketing-coms-mail", utm.getString("utm_source"));
        assertEquals("spring", utm.getString("utm_campaign"));
        assertEquals("appInstalled", utm.getString("utm_content"));
        AppTest.waitUntil(() -> backend.requests().contains("GET /readerapi/campaign/public/campaignClicks"));
    }

    @Test
    public void otherSourceIsKeptAlone() throws Exception {
        AppTest.backend();
        playStoreReferring("utm_source=google-play&utm_medium=organic");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        SessionUtility session = SessionUtility.getInstance(RuntimeEnvironment.getApplication());
        AppTest.waitUntil(() -> !session.getSetting("utm_source").isEmpty());
        assertEquals("google-play", session.getSetting("utm_source"));
        assertTrue(session.getSetting("utm_params").isEmpty());
    }
}
