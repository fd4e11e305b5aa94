package app.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.ExoPlayerActivity;
import com.galridex.reader.reciever.DownloadService;
import com.spbmacademy.courses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

import api.client.ApiClient;
import com.galridex.reader.activity.CourseAssignmentActivity;
import com.galridex.reader.activity.CourseFileDownloaderActivity;
import com.galridex.reader.activity.CourseLandingPageActivity;
import com.galridex.reader.activity.PreviewIntermediateActivity;
import com.galridex.reader.activity.ScormActivity;
import com.galridex.reader.entities.BookEntity;

import app.common.DownloadUtils;
import app.common.SessionUtility;
import backend.StubBackend;
import support.AppTest;

/** A course's table of contents: sections, items that open, downloads through DownloadService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class CourseTocTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
        deviceId("device-of-ashas-phone");
        AppTest.logInToHome("asha@courses.example", "secret123");
    }

    private CourseTocActivity2 toc() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseTocActivity2.class)
                .putExtra("COURSE_ID", "quantaptitude").putExtra("TITLE", "Quantitative Aptitude");
        CourseTocActivity2 activity = Robolectric.buildActivity(CourseTocActivity2.class, intent).setup().visible().get();
        AppTest.tap(activity, "Getting started");
        AppTest.waitUntil(() -> AppTest.findText(activity.getWindow().getDecorView(), "Formula sheet") != null);
        return activity;
    }

    /** The row of the item with this title, a second after the last tap (the list ignores quicker taps). */
    private static View row(Activity activity, String title) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        View row = AppTest.findText(activity.getWindow().getDecorView(), title);
        while (row.findViewById(R.id.download_course_imageview) == null)
            row = (View) row.getParent();
        return row;
    }

    /** Runs the download service with what the screen started. */
    private static DownloadService runDownload(Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        AppTest.waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals(DownloadService.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildService(DownloadService.class, started[0]).create().startCommand(0, 1).get();
    }

    private static void deviceId(String id) {
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, id);
    }

    private static String status(String item) {
        return DownloadUtils.getDownloadStatus(SessionUtility.getInstance(RuntimeEnvironment.getApplication()), "quantaptitude", item);
    }

    private static File courseDir() {
        return new File(DownloadUtils.getDownloadDirectory(RuntimeEnvironment.getApplication()) + "/"
                + ApplicationLevel.getInstance().getUserId() + "/quantaptitude");
    }

    @Test
    public void sectionsExpandToTheirItemsAndAnItemOpensItsScreen() throws Exception {
        CourseTocActivity2 activity = toc();
        assertNotNull(AppTest.findText(activity.getWindow().getDecorView(), "Mental maths drill"));
        assertNotNull(AppTest.findText(activity.getWindow().getDecorView(), "New"));
        assertNull(AppTest.findText(activity.getWindow().getDecorView(), "Ratios"));
        row(activity, "Percentages in 10 minutes").findViewById(R.id.title_container).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("qvideo1", player.getStringExtra("ITEM_ID"));
        assertEquals(View.VISIBLE, row(activity, "Formula sheet").findViewById(R.id.download_icon_container).getVisibility());
    }

    @Test
    public void aVideoDownloadsInThePickedQualityIsReportedAndDeletes() throws Exception {
        CourseTocActivity2 activity = toc();
        row(activity, "Percentages in 10 minutes").findViewById(R.id.download_course_imageview).performClick();
        AppTest.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog qualities = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, qualities.getListView().getAdapter().getCount());
        shadowOf(qualities).clickOnItem(1);
        DownloadService service = runDownload(activity);
        AppTest.waitUntil(() -> status("qvideo1").equals("DOWNLOADED"));
        // nothing is queued or running any more: the service stops
        AppTest.waitUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(new File(courseDir(), "qvideo1/qvideo1.mp4").length() > 4096);
        assertTrue(backend.requests().contains("POST /readerapi/offline/courses/quantaptitude/downloaded"));
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        AppTest.waitUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(ExoPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(new File(courseDir(), "qvideo1/qvideo1.mp4").getPath(), open.getData().getPath());

        row(activity, "Percentages in 10 minutes").findViewById(R.id.download_course_imageview).performClick();
        AppTest.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && AppTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete") != null);
        AppTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete").performClick();
        AppTest.waitUntil(() -> "Deleted from this device".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("NONE", status("qvideo1"));
        assertTrue(!new File(courseDir(), "qvideo1").exists());
    }

    @Test
    public void aDownloadInFlightIsCancelledFromTheContentsAndDownloadsAgain() throws Exception {
        CourseTocActivity2 activity = toc();
        backend.itemZipBytesPerSecond = 100;
        try {
            row(activity, "Mental maths drill").findViewById(R.id.download_course_imageview).performClick();
            runDownload(activity);
            AppTest.waitUntil(() -> backend.requests().contains("GET /readerapi/courses/quantaptitude/audios/qaudio1/download/v1"));
            row(activity, "Mental maths drill").findViewById(R.id.download_course_imageview).performClick();
            AppTest.waitUntil(() -> ShadowDialog.getLatestDialog() != null && AppTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes") != null);
            AppTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes").performClick();
            AppTest.waitUntil(() -> "Download cancelled".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("NONE", status("qaudio1"));
        } finally {
            backend.itemZipBytesPerSecond = 0;
        }
        row(activity, "Mental maths drill").findViewById(R.id.download_course_imageview).performClick();
        runDownload(activity);
        AppTest.waitUntil(() -> status("qaudio1").equals("DOWNLOADED"));
        assertTrue(new File(courseDir(), "qaudio1/qaudio1.mp3").length() > 4096);
    }

    @Test
    public void aPdfDownloadsThroughItsBundleAndOpensWithItsPassword() throws Exception {
        CourseTocActivity2 activity = toc();
        row(activity, "Formula sheet").findViewById(R.id.download_course_imageview).performClick();
        runDownload(activity);
        AppTest.waitUntil(() -> status("qpdf1").equals("DOWNLOADED"));
        row(activity, "Formula sheet").findViewById(R.id.title_container).performClick();
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoursePdfPlayerActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("f0rmula", pdf.getStringExtra("PASS"));
        assertTrue(new File(pdf.getStringExtra("PATH")).length() > 100);
    }

    @Test
    public void aDownloadTheServerDoesNotRegisterIsNotKeptAsDownloaded() throws Exception {
        deviceId("");
        CourseTocActivity2 activity = toc();
        row(activity, "Formula sheet").findViewById(R.id.download_course_imageview).performClick();
        DownloadService service = runDownload(activity);
        AppTest.waitUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(backend.requests().contains("POST /readerapi/offline/courses/quantaptitude/downloaded"));
        assertEquals("NONE", status("qpdf1"));
    }

    @Test
    public void aCourseOnAsManyDevicesAsAllowedIsNotDownloadedAgain() throws Exception {
        SessionUtility.getInstance(RuntimeEnvironment.getApplication()).setDownloadedCourses(
                "[{\"courseId\":\"quantaptitude\",\"devices\":[\"tablet-1\",\"phone-2\"]}]");
        CourseTocActivity2 activity = toc();
        row(activity, "Mental maths drill").findViewById(R.id.download_course_imageview).performClick();
        AppTest.waitUntil(() -> ShadowDialog.getLatestDialog() != null && AppTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "This course can be downloaded on 2 devices only. Write to support@courses.example for help.") != null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aVideoStillInProcessingIsNotDownloaded() throws Exception {
        CourseTocActivity2 activity = toc();
        AppTest.tap(activity, "Practice");
        AppTest.waitUntil(() -> AppTest.findText(activity.getWindow().getDecorView(), "Ratios") != null);
        row(activity, "Ratios").findViewById(R.id.download_course_imageview).performClick();
        AppTest.waitUntil(() -> "This video is still being processed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, row(activity, "Averages").findViewById(R.id.iv_lock).getVisibility());
    }

    /** The screen the sample row with this title opens from its preview icon, run until it shows the text. */
    private static Activity openSample(Activity toc, String title, Class<? extends Activity> screen, String text) throws Exception {
        View row = AppTest.findText(toc.getWindow().getDecorView(), title);
        while (row.findViewById(R.id.iv_item_preview) == null)
            row = (View) row.getParent();
        row.findViewById(R.id.iv_item_preview).performClick();
        Intent intent = shadowOf(toc).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
        AppTest.waitUntil(() -> AppTest.findText(activity.getWindow().getDecorView(), text) != null);
        return activity;
    }

    @Test
    public void aSampleCoursesSampleItemsOpenTheirScreensWithTheServersItem() throws Exception {
        BookEntity course = BookEntity.fromCourse(new JSONObject(ApiClient.get("courses/description/banking-basics", new HashMap<>()).getBody()).getJSONObject("data"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseTocActivity2.class).putExtra("COURSE_ID", course.getBookId())
                .putExtra("IS_SAMPLE", true).putExtra("SAMPLE_SECTIONS", course.getSampleSectionJsonArray()).putExtra("COURSE_TOC_ITEMS", course.getCourseTocItemsJsonArray());
        CourseTocActivity2 toc = Robolectric.buildActivity(CourseTocActivity2.class, intent).setup().visible().get();
        AppTest.tap(toc, "What banks do");
        AppTest.waitUntil(() -> AppTest.findText(toc.getWindow().getDecorView(), "Interest tables") != null);
        View locked = AppTest.findText(toc.getWindow().getDecorView(), "Interest tables");
        while (locked.findViewById(R.id.iv_item_preview) == null)
            locked = (View) locked.getParent();
        assertEquals(View.GONE, locked.findViewById(R.id.iv_item_preview).getVisibility());

        openSample(toc, "A day at a bank", PreviewIntermediateActivity.class, "Deposits, loans and the people behind the counter.");
        openSample(toc, "Open a savings account", CourseAssignmentActivity.class, "List the papers a bank asks for and fill in the form.");
        openSample(toc, "Banking glossary", CourseFileDownloaderActivity.class, "Download");
        View scorm = AppTest.findText(toc.getWindow().getDecorView(), "Bank branch tour");
        while (scorm.findViewById(R.id.iv_item_preview) == null)
            scorm = (View) scorm.getParent();
        scorm.findViewById(R.id.iv_item_preview).performClick();
        Intent page = shadowOf(toc).getNextStartedActivity();
        assertEquals(ScormActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("URL").startsWith(backend.baseUrl() + "preview/courses/course-banking-basics/scorms/bscorm1/render/index.html"));

        View poll = AppTest.findText(toc.getWindow().getDecorView(), "Which bank do you use?");
        while (poll.findViewById(R.id.iv_item_preview) == null)
            poll = (View) poll.getParent();
        poll.findViewById(R.id.iv_item_preview).performClick();
        assertEquals("This item can not be opened in the app", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(toc).getNextStartedActivity());
    }

    @Test
    public void aLandingPagesEntriesOpenOnTheLandingPage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseLandingPageActivity.class).putExtra("COURSE_ID", "quantaptitude");
        CourseLandingPageActivity page = Robolectric.buildActivity(CourseLandingPageActivity.class, intent).setup().visible().get();
        AppTest.tap(page, "Getting started");
        AppTest.tap(page, "Percentages in 10 minutes");
        Intent player = shadowOf(page).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("qvideo1", player.getStringExtra("ITEM_ID"));
    }
}
