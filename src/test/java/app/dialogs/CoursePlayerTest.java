package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.ExoPlayerActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.google.android.exoplayer2.Player;
import com.spbmacademy.courses.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import api.client.ApiClient;
import app.common.SessionUtility;
import backend.StubBackend;
import support.AppTest;

/** The course video player: ExoPlayerActivity with ExoPlayerFragment over CoursePlayerFragment, opened from a course's contents. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class CoursePlayerTest {

    private StubBackend backend;
    private CourseTocActivity2 toc;

    private final List<ActivityController<ExoPlayerActivity>> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
    }

    /** The players close after each test: their timers and loaders would run on into the next one. */
    @After
    public void closePlayers() {
        for (ActivityController<ExoPlayerActivity> player : players)
            if (!player.get().isDestroyed())
                player.pause().stop().destroy();
    }

    private ActivityController<ExoPlayerActivity> open(Intent intent) {
        players.add(Robolectric.buildActivity(ExoPlayerActivity.class, intent));
        return players.get(players.size() - 1);
    }

    /** Logs in, opens the course from the Library tab and the item from its contents: the player intent the contents start. */
    private Intent fromLibrary(String email, String password, String section, String title) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                AppTest.logInToHome(email, password).putExtra("GO_TO_TAB", "LIBRARY")).setup().visible().get();
        AppTest.tap(home, "Quantitative Aptitude");
        toc = Robolectric.buildActivity(CourseTocActivity2.class, shadowOf(home).getNextStartedActivity()).setup().visible().get();
        AppTest.tap(toc, section);
        AppTest.waitUntil(() -> AppTest.findText(toc.getWindow().getDecorView(), title) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppTest.tap(toc, title);
        return shadowOf(toc).getNextStartedActivity();
    }

    /** Lets the player's clock run, a step at a time, until the condition holds. */
    private static void play(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    private static ExoPlayerFragment player(Activity activity) {
        return (ExoPlayerFragment) ((ExoPlayerActivity) activity).getSupportFragmentManager().findFragmentById(R.id.player_frame);
    }

    private ExoPlayerActivity ready(Intent intent) throws InterruptedException {
        ExoPlayerActivity activity = open(intent).setup().visible().get();
        play(() -> player(activity).getPlayer() != null && player(activity).getPlayer().getPlaybackState() == Player.STATE_READY);
        return activity;
    }

    /** Runs one of the player's timer tasks (the 60-second watch tick, the watermark) as its Timer would. */
    private void runTimer(ExoPlayerFragment fragment, String task) throws Exception {
        Field field = ExoPlayerFragment.class.getDeclaredField(task);
        field.setAccessible(true);
        AppTest.waitUntil(() -> {
            try {
                return field.get(fragment) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        Thread timer = new Thread((TimerTask) field.get(fragment));
        timer.start();
        timer.join();
    }

    private int count(String request) {
        return (int) backend.requests().stream().filter(request::equals).count();
    }

    /** A watch tick, once the server has answered it. */
    private void tick(ExoPlayerFragment fragment, String request) throws Exception {
        int before = count(request);
        runTimer(fragment, "watchTimerTask");
        AppTest.waitUntil(() -> count(request) > before);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static Dialog dialogShowing(String text) throws InterruptedException {
        AppTest.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void choose(String title, String item) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) dialogShowing(title);
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
            if (item.equals(String.valueOf(dialog.getListView().getAdapter().getItem(i))))
                dialog.getListView().performItemClick(null, i, i);
    }

    /** The user taps the video for its controls when they are hidden (a new player starts without them). */
    private static void controls(Activity activity) {
        if (AppTest.findText(activity.getWindow().getDecorView(), "Options") == null)
            activity.findViewById(R.id.player_view).performClick();
    }

    private static String visible(Activity activity) {
        return String.join("|", AppTest.visibleTexts(activity));
    }

    @Test
    public void aCourseVideoFromTheLibraryPlaysUnderItsPanelWithTheWatermark() throws Exception {
        Intent intent = fromLibrary("asha@courses.example", "secret123", "Getting started", "Percentages in 10 minutes");
        ExoPlayerActivity activity = ready(intent);
        play(() -> player(activity).getPlayer().getCurrentPosition() > 2000);
        assertTrue(backend.requests().contains("GET /readerapi/courses/quantaptitude/videos/qvideo1/stream"));
        // the panel: the item's title, its tabs, the description the server gives
        AppTest.waitUntil(() -> AppTest.findText(activity.getWindow().getDecorView(),
                "Percent as a fraction of 100, and the shortcuts for 10% and 5%.") != null);
        assertTrue(visible(activity), visible(activity).contains("Percentages in 10 minutes|Discussion|Description"));
        // the Discussion tab: the course's posts
        AppTest.waitUntil(() -> AppTest.findText(activity.getWindow().getDecorView(), "Is there a shortcut for ratio problems?") != null);
        // no screenshots, and the user's phone and name move over the video
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        runTimer(player(activity), "watermarkTimerTask");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(activity), visible(activity).contains("+919876543210\nAsha Menon"));
    }

    @Test
    public void theOptionsSwitchCaptionsQualityAndSpeedAndShowTheVideosInfo() throws Exception {
        int english = count("GET /readerapi/publicapis/videos/qvideo1/caption/get/qvideo1-en.vtt");
        int hindi = count("GET /readerapi/publicapis/videos/qvideo1/caption/get/qvideo1-hi.vtt");
        ExoPlayerActivity activity = ready(fromLibrary("asha@courses.example", "secret123", "Getting started", "Percentages in 10 minutes"));
        assertEquals(english + 1, count("GET /readerapi/publicapis/videos/qvideo1/caption/get/qvideo1-en.vtt"));
        controls(activity);
        AppTest.tap(activity, "Options");
        AppTest.findText(dialogShowing("Captions").getWindow().getDecorView(), "Captions").performClick();
        choose("Turn off captions", "Hindi");
        play(() -> count("GET /readerapi/publicapis/videos/qvideo1/caption/get/qvideo1-hi.vtt") == hindi + 1);
        assertEquals(ApiClient.BASE_URL + "publicapis/videos/qvideo1/caption/get/qvideo1-hi.vtt", activity.getIntent().getStringExtra("subtitle_uri"));

        controls(activity);
        AppTest.tap(activity, "Options");
        AppTest.findText(dialogShowing("Quality").getWindow().getDecorView(), "Quality").performClick();
        choose("720p", "720p");
        play(() -> player(activity).getPlayer() != null && player(activity).getPlayer().getPlaybackState() == Player.STATE_READY);
        assertEquals("720p", Uri.parse(activity.getIntent().getDataString()).getQueryParameter("quality"));

        controls(activity);
        AppTest.tap(activity, "1.0x");
        choose("Playback speed", "1.5x");
        assertEquals(1.5f, player(activity).getPlayer().getPlaybackParameters().speed, 0f);
        AppTest.waitUntil(() -> AppTest.findText(activity.getWindow().getDecorView(), "1.5x") != null);

        AppTest.findText(activity.findViewById(R.id.overlay_layout), "Percentages in 10 minutes").performClick();
        String info = ((android.widget.TextView) dialogShowing("Video info").findViewById(android.R.id.message)).getText().toString();
        assertTrue(info, info.startsWith("Percentages in 10 minutes\nDuration: 02:00\nFormat: "));
        assertTrue(info, info.endsWith("\nCaptions: Available\nQualities: Available"));
    }

    @Test
    public void watchTicksReachTheServerAndCompleteAndContinueNeedsTheVideoWatchedToTheEnd() throws Exception {
        ExoPlayerActivity activity = ready(fromLibrary("asha@courses.example", "secret123", "Getting started", "Percentages in 10 minutes"));
        tick(player(activity), "POST /readerapi/courses/quantaptitude/time/update");
        AppTest.tap(activity, "Complete & continue");
        AppTest.waitUntil(() -> "Watch at least 86% of this video to complete it".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        tick(player(activity), "POST /readerapi/courses/quantaptitude/time/update");
        AppTest.tap(activity, "Complete & continue");
        // the contents open the next item, the formula sheet (on the course's web page until it is downloaded)
        AppTest.waitUntil(activity::isFinishing);
        Intent next = shadowOf(toc).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("qpdf1", next.getStringExtra("ITEM_ID"));
        assertTrue(backend.requests().contains("POST /readerapi/courses/quantaptitude/items/qvideo1/complete"));
    }

    @Test
    public void aWatchLimitFillsItsBarThenStopsTheVideo() throws Exception {
        ExoPlayerActivity activity = ready(fromLibrary("asha@courses.example", "secret123", "Practice", "Ratios"));
        tick(player(activity), "POST /readerapi/courses/quantaptitude/time/update");
        AppTest.waitUntil(() -> AppTest.findText(activity.getWindow().getDecorView(), "1 of 2 minutes watched") != null);
        assertTrue(player(activity).getPlayer().getPlayWhenReady());
        tick(player(activity), "POST /readerapi/courses/quantaptitude/time/update");
        AppTest.waitUntil(() -> AppTest.findText(activity.getWindow().getDecorView(), "You have reached the watch limit of this video.") != null);
        assertFalse(player(activity).getPlayer().getPlayWhenReady());
        assertNotNull(AppTest.findText(activity.getWindow().getDecorView(), "Need more time? Write to support@courses.example"));
    }

    @Test
    public void aCourseOnWatchTimeExpiresAndTheLibraryOpens() throws Exception {
        Intent intent = fromLibrary("kiran@courses.example", "kiran123", "Getting started", "Percentages in 10 minutes");
        ExoPlayerActivity first = ready(intent);
        tick(player(first), "POST /readerapi/courses/quantaptitude/time/update");
        // the next session counts down from the 30 seconds left
        assertEquals(Integer.valueOf(30), SessionUtility.getInstance(RuntimeEnvironment.getApplication()).getSavedPosition("quantaptitude"));
        ExoPlayerActivity second = ready(intent);
        tick(player(second), "POST /readerapi/courses/quantaptitude/time/update");
        AppTest.waitUntil(second::isFinishing);
        assertEquals("This course has expired.", ShadowToast.getTextOfLatestToast());
        Intent home = shadowOf(second).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("LIBRARY", home.getStringExtra("GO_TO_TAB"));
    }

    @Test
    public void offlineTheCountdownRunsOnTheDevice() throws Exception {
        Intent intent = fromLibrary("asha@courses.example", "secret123", "Getting started", "Percentages in 10 minutes");
        SessionUtility.getInstance(RuntimeEnvironment.getApplication()).saveCourseTime("quantaptitude", 45, false);
        ExoPlayerActivity activity = ready(intent);
        int ticks = count("POST /readerapi/courses/quantaptitude/time/update");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        runTimer(player(activity), "watchTimerTask");
        AppTest.waitUntil(activity::isFinishing);
        assertEquals("This course has expired.", ShadowToast.getTextOfLatestToast());
        assertEquals(60, SessionUtility.getInstance(RuntimeEnvironment.getApplication()).getCompletionSeconds("quantaptitude", "qvideo1"));
        assertEquals(ticks, count("POST /readerapi/courses/quantaptitude/time/update"));
    }

    @Test
    public void aDownloadedAudioPlaysFromItsFileAndItsOptionsOfferSpeedAlone() throws Exception {
        AppTest.logInToHome("asha@courses.example", "secret123");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "qaudio1.mp3");
        Files.write(file.toPath(), ApiClient.fetchBytes("courses/quantaptitude/audios/qaudio1/stream", new HashMap<>()));
        // as the download's notification opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class)
                .setAction("com.google.android.exoplayer.demo.action.VIEW").setData(Uri.fromFile(file))
                .putExtra("IS_ITEM_DOWNLOADED", true).putExtra("COURSE_ID", "quantaptitude").putExtra("COURSE_TYPE", "normal")
                .putExtra("ITEM_TITLE", "Mental maths drill").putExtra("IS_AUDIO", true).putExtra("FROM_NOTIFICATION", true)
                .putExtra("ITEM_ID", "qaudio1").putExtra("INDEX", "");
        ExoPlayerActivity activity = open(intent).setup().visible().get();
        // the host's audio output takes the samples as fast as they come: the item plays to its end at once
        play(() -> player(activity).getPlayer().getPlaybackState() == Player.STATE_ENDED);
        assertEquals(60000, player(activity).getPlayer().getDuration(), 100);
        dialogShowing("Complete & continue").cancel();
        controls(activity);
        AppTest.tap(activity, "Options");
        Dialog options = dialogShowing("Playback speed");
        assertNull(AppTest.findText(options.getWindow().getDecorView(), "Quality"));
        assertNull(AppTest.findText(options.getWindow().getDecorView(), "Captions"));
    }

    @Test
    public void aLiveSessionsRecordingStreams() throws Exception {
        AppTest.logInToHome("asha@courses.example", "secret123");
        com.galridex.applicationlevel.ApplicationLevel app = com.galridex.applicationlevel.ApplicationLevel.getInstance();
        // as the live session's page asks for it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class)
                .setAction("com.google.android.exoplayer.demo.action.VIEW")
                .setData(Uri.parse(ApiClient.BASE_URL + "livesession/live-orientation/index.m3u8?mobile=mobile&os=android&authToken="
                        + app.getSessionId() + "&userId=" + app.getUserId() + "&orgId=" + app.getOrganisationId()))
                .putExtra("FORCE_VIDEO_COMPLETION", false).putExtra("IS_DOWNLOADED", false).putExtra("INDEX", "disable")
                .putExtra("COURSE_ID", "").putExtra("COURSE_TYPE", "").putExtra("SEEK_TO", 0).putExtra("ITEM_TITLE", "Orientation day")
                .putExtra("ALLOW_DISCUSSION", false).putExtra("ITEM_ID", "live-orientation").putExtra("is_live_session", true);
        ExoPlayerActivity activity = ready(intent);
        assertEquals(30000, player(activity).getPlayer().getDuration(), 500);
        assertTrue(backend.requests().contains("GET /readerapi/livesession/live-orientation/0.aac"));
        assertNull(AppTest.findText(activity.getWindow().getDecorView(), "Complete & continue"));
    }

    @Test
    public void aStoreVideoOpensAVideoSessionAndItsTicksGoToIt() throws Exception {
        AppTest.logInToHome("asha@courses.example", "secret123");
        com.galridex.applicationlevel.ApplicationLevel app = com.galridex.applicationlevel.ApplicationLevel.getInstance();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class)
                .setAction("com.google.android.exoplayer.demo.action.VIEW")
                .setData(Uri.parse(ApiClient.BASE_URL + "videos/video-interest/stream?authToken=" + app.getSessionId() + "&userId=" + app.getUserId()))
                .putExtra("ITEM_ID", "video-interest").putExtra("ITEM_TYPE", "video").putExtra("ITEM_TITLE", "Simple and Compound Interest");
        ExoPlayerActivity activity = ready(intent);
        AppTest.waitUntil(() -> count("POST /readerapi/users/videoSession/create") == 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        tick(player(activity), "POST /readerapi/users/videoSession/time/update");
    }

    @Test
    public void theScreenTurnsAndKeepsItsPlaceWhenRecreated() throws Exception {
        Intent intent = fromLibrary("asha@courses.example", "secret123", "Getting started", "Percentages in 10 minutes");
        ActivityController<ExoPlayerActivity> controller = open(intent).setup().visible();
        play(() -> player(controller.get()).getPlayer() != null && player(controller.get()).getPlayer().getCurrentPosition() > 5000);
        controller.get().findViewById(R.id.fullscreen_icon).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, controller.get().getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, controller.get().findViewById(R.id.tab_layout).getVisibility());
        controller.recreate();
        play(() -> player(controller.get()).getPlayer() != null && player(controller.get()).getPlayer().getPlaybackState() == Player.STATE_READY);
        assertTrue(player(controller.get()).getPlayer().getCurrentPosition() >= 5000);
    }

    @Test
    public void errorsAreToldAndTheNextPreviousSheetOffersTheWayOn() throws Exception {
        // an item outside its availability window
        ExoPlayerActivity closed = open(new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class)
                .setAction("com.google.android.exoplayer.demo.action.VIEW").setData(Uri.parse("file:///none.mp4")).putExtra("COURSE_ID", "quantaptitude")
                .putExtra("ERROR_MESSAGE", "Available from 01/01/2031")).setup().get();
        Dialog message = dialogShowing("Available from 01/01/2031");
        message.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.isFinishing());
        // a stream the server refuses (asked for without the user's credentials)
        Intent intent = fromLibrary("asha@courses.example", "secret123", "Getting started", "Mental maths drill");
        Uri stream = intent.getData();
        ExoPlayerActivity activity = open(new Intent(intent).setData(Uri.parse(ApiClient.BASE_URL + "courses/quantaptitude/audios/qaudio1/stream"))).setup().visible().get();
        play(() -> AppTest.findText(activity.getWindow().getDecorView(), "Playback failed.") != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retry_button).getVisibility());
        Dialog sheet = dialogShowing("Previous item");
        AppTest.findText(sheet.getWindow().getDecorView(), "Previous item").performClick();
        Intent[] previous = new Intent[1];
        AppTest.waitUntil(() -> (previous[0] = shadowOf(toc).getNextStartedActivity()) != null);
        assertTrue(activity.isFinishing());
        assertEquals("qpdf1", previous[0].getStringExtra("ITEM_ID"));
        // a file the user does not let the app read
        ExoPlayerActivity denied = open(intent.setData(stream)).setup().get();
        denied.onRequestPermissionsResult(1, new String[] {"android.permission.READ_EXTERNAL_STORAGE"}, new int[] {-1});
        assertEquals("Permission to read the file was denied.", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
    }
}
