package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.galridex.reader.activity.ArchiveCoursesActivity;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.home.activities.HomeActivity;
import com.spbmacademy.courses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import backend.StubBackend;
import support.AppTest;

/** Home's Library tab: the user's courses with their filters, the archive, certificates. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h1600dp")
public class LibraryTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
    }

    private HomeActivity library(String email, String password) throws Exception {
        Intent home = AppTest.logInToHome(email, password).putExtra("GO_TO_TAB", "LIBRARY");
        return Robolectric.buildActivity(HomeActivity.class, home).setup().visible().get();
    }

    /** The text view of a row that shows text, tapped through the row's overflow menu item. */
    private static void chooseFromOverflow(android.app.Activity activity, String course, String item) throws Exception {
        View row = AppTest.findText(activity.getWindow().getDecorView(), course);
        while (row.findViewById(R.id.archive_course_icon) == null)
            row = (View) row.getParent();
        row.findViewById(R.id.archive_course_icon).performClick();
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = findList(popup.getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle()))) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(item + " not in the menu");
    }

    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void theTabListsTheUsersCoursesAndAChipNarrowsThem() throws Exception {
        for (com.google.gson.JsonElement enrolment : backend.user("user-asha").getAsJsonArray("enrolments"))
            if (enrolment.getAsJsonObject().get("courseId").getAsString().equals("package-exam-pack"))
                enrolment.getAsJsonObject().addProperty("instalmentValidTill", System.currentTimeMillis() + java.util.concurrent.TimeUnit.HOURS.toMillis(84));
        HomeActivity home = library("asha@courses.example", "secret123");
        AppTest.waitUntil(() -> AppTest.findText(home.getWindow().getDecorView(), "Quantitative Aptitude") != null);
        List<String> texts = AppTest.visibleTexts(home);
        for (String shown : new String[] {"Library", "Courses", "Live sessions", "Exam Success Pack", "Python for Beginners",
                "Banking", "Programming", "Valid till 31 Dec 2030", "Expired on 1 Jan 2026", "Live"})
            assertTrue(shown + " in " + texts, texts.contains(shown));
        assertFalse(texts.contains("Logical Reasoning"));
        // instalments: due in 3 days is a reminder, past due locks the course until paid
        assertTrue(texts.contains("Payment due in 3 days"));
        assertTrue(texts.contains("Locked due to delayed payment"));
        View locked = AppTest.findText(home.getWindow().getDecorView(), "Locked due to delayed payment");
        ((View) locked.getParent()).findViewById(R.id.txt_pay_now).performClick();
        Intent pay = shadowOf(home).getNextStartedActivity();
        assertEquals("python-2-parts", pay.getStringExtra("INSTALLMENT_PAYMENT_PLAN_ID"));
        assertEquals("python", pay.getStringExtra("COURSE_WEB_URL"));
        AppTest.tap(home, "Programming");
        AppTest.waitUntil(() -> AppTest.findText(home.getWindow().getDecorView(), "Python for Beginners") == null);
        assertNotNull(AppTest.findText(home.getWindow().getDecorView(), "Quantitative Aptitude"));
        assertTrue(backend.requests().contains("GET /readerapi/v1/users/circleData/get"));
        AppTest.tap(home, "Quantitative Aptitude");
        Intent toc = shadowOf(home).getNextStartedActivity();
        assertEquals(CourseTocActivity2.class.getName(), toc.getComponent().getClassName());
        assertEquals("quantaptitude", toc.getStringExtra("COURSE_ID"));
    }

    @Test
    public void theButtonsOpenArchiveSearchBookmarksAndRedeem() throws Exception {
        HomeActivity home = library("asha@courses.example", "secret123");
        int[] buttons = {R.id.archive_button, R.id.search_button, R.id.bookmarks_button, R.id.redeem_button};
        String[] opened = {"ArchiveCoursesActivity", "LibrarySearchActivity", "BookmarksActivity", "RedeemCouponActivity"};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            String started = shadowOf(home).getNextStartedActivity().getComponent().getClassName();
            assertEquals("com.galridex.reader." + (i == 2 ? "fragments." : "activity.") + opened[i], started);
        }
    }

    @Test
    public void searchFindsTheUsersCoursesAndBookmarksListTheUsersItems() throws Exception {
        AppTest.logInToHome("asha@courses.example", "secret123");
        com.galridex.reader.activity.LibrarySearchActivity search = Robolectric.buildActivity(
                com.galridex.reader.activity.LibrarySearchActivity.class).setup().visible().get();
        android.widget.EditText query = search.findViewById(R.id.search_query);
        query.setText("python");
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        AppTest.waitUntil(() -> AppTest.findText(search.getWindow().getDecorView(), "Python for Beginners") != null);
        assertNull(AppTest.findText(search.getWindow().getDecorView(), "Quantitative Aptitude"));

        com.galridex.reader.fragments.BookmarksActivity bookmarks = Robolectric.buildActivity(
                com.galridex.reader.fragments.BookmarksActivity.class).setup().visible().get();
        AppTest.waitUntil(() -> AppTest.findText(bookmarks.getWindow().getDecorView(), "Python cheat sheet\nPython for Beginners") != null);
        ListView list = findList(bookmarks.getWindow().getDecorView());
        assertEquals("Percentages in 10 minutes\nQuantitative Aptitude", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertEquals("quantaptitude", shadowOf(bookmarks).getNextStartedActivity().getStringExtra("COURSE_ID"));
    }

    @Test
    public void archivingMovesACourseToTheArchiveAndUnarchivingBringsItBack() throws Exception {
        HomeActivity home = library("asha@courses.example", "secret123");
        AppTest.waitUntil(() -> AppTest.findText(home.getWindow().getDecorView(), "Exam Success Pack") != null);
        chooseFromOverflow(home, "Exam Success Pack", "Add to archive");
        AppTest.waitUntil(() -> AppTest.findText(home.getWindow().getDecorView(), "Exam Success Pack") == null);
        assertEquals("Course archived", ShadowToast.getTextOfLatestToast());

        ArchiveCoursesActivity archive = Robolectric.buildActivity(ArchiveCoursesActivity.class).setup().visible().get();
        AppTest.waitUntil(() -> AppTest.findText(archive.getWindow().getDecorView(), "Exam Success Pack") != null);
        assertNotNull(AppTest.findText(archive.getWindow().getDecorView(), "Logical Reasoning"));
        chooseFromOverflow(archive, "Exam Success Pack", "Unarchive");
        AppTest.waitUntil(() -> "Course moved back to your library".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppTest.findText(archive.getWindow().getDecorView(), "Exam Success Pack"));
        assertTrue(FilterFragment.refreshNeeded);
        assertTrue(backend.requests().contains("POST /readerapi/courses/package-exam-pack/unarchive"));
    }

    @Test
    public void aCertificateIsSavedAndOpenedAndACourseWithoutOneSaysSo() throws Exception {
        AppTest.logInToHome("asha@courses.example", "secret123");
        ArchiveCoursesActivity archive = Robolectric.buildActivity(ArchiveCoursesActivity.class).setup().visible().get();
        AppTest.waitUntil(() -> AppTest.findText(archive.getWindow().getDecorView(), "Logical Reasoning") != null);
        chooseFromOverflow(archive, "Logical Reasoning", "Download certificate");
        Intent pdf = AppTest.nextStartedActivity();
        assertEquals(CoursePdfPlayerActivity.class.getName(), pdf.getComponent().getClassName());
        assertTrue(new File(pdf.getStringExtra("PATH")).length() > 100);
        archive.onDownloadCertificate("course-english-grammar", 1);
        AppTest.waitUntil(() -> "No certificate for this course yet".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anEmptyArchiveSaysSo() throws Exception {
        AppTest.logInToHome("ravi@courses.example", "pass456");
        ArchiveCoursesActivity archive = Robolectric.buildActivity(ArchiveCoursesActivity.class).setup().visible().get();
        AppTest.waitUntil(() -> AppTest.findText(archive.getWindow().getDecorView(), "You have no archived courses") != null);
        assertTrue(backend.requests().contains("GET /readerapi/organizations/org-1/activeUsers/count"));
    }

    /** The row of the book with this title, and its button that shows label. */
    private static android.widget.Button bookButton(android.app.Activity activity, String title, int button) {
        View row = AppTest.findText(activity.getWindow().getDecorView(), title);
        while (row.findViewById(button) == null)
            row = (View) row.getParent();
        return row.findViewById(button);
    }

    /** What the system's download manager does with the library's pending e-book download: fetches it and says it is complete. */
    private static void completePendingDownload() throws Exception {
        android.app.Application application = org.robolectric.RuntimeEnvironment.getApplication();
        long id = Long.parseLong(new org.json.JSONObject(app.common.SessionUtility.getInstance(application).getPendingDownloadJson()).getString("download_id"));
        android.app.DownloadManager.Request request = shadowOf((android.app.DownloadManager) application.getSystemService(android.content.Context.DOWNLOAD_SERVICE)).getRequest(id);
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest shadow = org.robolectric.shadow.api.Shadow.extract(request);
        try (java.io.InputStream in = new java.net.URL(shadow.getUri().toString()).openStream()) {
            org.apache.commons.io.FileUtils.copyInputStreamToFile(in, new File(shadow.getDestination().getPath()));
        }
        shadow.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        application.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /** Asha's Home, logged in on her phone, that opens on the Library tab. */
    private static org.robolectric.android.controller.ActivityController<HomeActivity> ashasHome() throws Exception {
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "device-of-ashas-phone");
        Intent home = AppTest.logInToHome("asha@courses.example", "secret123").putExtra("GO_TO_TAB", "LIBRARY");
        return Robolectric.buildActivity(HomeActivity.class, home);
    }

    /** The Library tab's eBooks page, once it shows the user's books. */
    private static HomeActivity ebooks(org.robolectric.android.controller.ActivityController<HomeActivity> controller) throws Exception {
        HomeActivity home = controller.setup().visible().get();
        ((com.google.android.material.tabs.TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
        AppTest.waitUntil(() -> AppTest.findText(home.getWindow().getDecorView(), "Python Notes") != null);
        return home;
    }

    @Test
    public void theEbooksPageDownloadsABookReadsItOfflineAndRemovesItAndTheDeviceLimitHolds() throws Exception {
        HomeActivity home = ebooks(ashasHome());
        assertTrue(AppTest.visibleTexts(home).containsAll(List.of("All eBooks", "Recent", "Downloaded", "Banking Awareness Guide", "R. Iyer")));

        // the guide is held on another device, and the organisation allows one: the login's answer said so, so nothing is fetched
        bookButton(home, "Banking Awareness Guide", R.id.library_button_download).performClick();
        assertEquals("Download failed", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("You can download this book on 1 device only."));
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals("Download", bookButton(home, "Banking Awareness Guide", R.id.library_button_download).getText().toString());
        assertFalse(new File(app.common.DownloadUtils.getDownloadDirectory(home) + "/user-asha/bankingguide").exists());

        bookButton(home, "Python Notes", R.id.library_button_download).performClick();
        assertEquals("Downloading", bookButton(home, "Python Notes", R.id.library_button_download).getText().toString());
        completePendingDownload();
        AppTest.waitUntil(() -> "Remove".contentEquals(bookButton(home, "Python Notes", R.id.library_button_download).getText()));
        File book = new File(app.common.DownloadUtils.getDownloadDirectory(home) + "/user-asha/pythonnotes");
        assertTrue(new File(book, "toc.json").isFile());
        assertFalse(new File(book.getPath() + ".spk").exists());
        assertTrue(backend.requests().contains("POST /readerapi/offline/bookId/pythonnotes/downloaded"));

        bookButton(home, "Python Notes", R.id.library_button_read).performClick();
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(com.galridex.reader.activity.ReflowReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.getBooleanExtra("BOOK_DOWNLOAD_FLAG", false));

        ((com.google.android.material.tabs.TabLayout) home.findViewById(R.id.book_tabs)).getTabAt(2).select();
        AppTest.waitUntil(() -> AppTest.findText(home.getWindow().getDecorView(), "Banking Awareness Guide") == null);
        bookButton(home, "Python Notes", R.id.library_button_download).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        AppTest.waitUntil(() -> "Book removed from the device.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppTest.findText(home.getWindow().getDecorView(), "Python Notes"));
        assertNotNull(AppTest.findText(home.getWindow().getDecorView(), "Nothing here yet"));
        assertFalse(book.exists());
        assertTrue(backend.requests().contains("POST /readerapi/offline/bookId/pythonnotes/remove"));
    }

    @Test
    public void aLoginByEmailCodeKeepsTheBooksHeldOnOtherDevices() throws Exception {
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "device-of-ashas-phone");
        AppTest.logInToHome(null, null);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity.class)
                .putExtra("is_login_with_email_otp", true).putExtra("EMAIL_ID", "asha@courses.example").putExtra("GO_TO_TAB", "LIBRARY");
        android.app.Activity login = Robolectric.buildActivity(com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity.class, intent).setup().get();
        login.findViewById(R.id.send_code_button).performClick();
        AppTest.waitUntil(() -> login.findViewById(R.id.otp_layout).isShown());
        ((android.widget.EditText) login.findViewById(R.id.otp_input)).setText(backend.lastOtp("asha@courses.example"));
        login.findViewById(R.id.verify_button).performClick();
        HomeActivity home = ebooks(Robolectric.buildActivity(HomeActivity.class, AppTest.nextStartedActivity()));
        bookButton(home, "Banking Awareness Guide", R.id.library_button_download).performClick();
        assertTrue(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("You can download this book on 1 device only."));
    }

    @Test
    public void aBookThatFinishedDownloadingWhileThePageWasClosedIsFinishedWhenItOpensAgain() throws Exception {
        org.robolectric.android.controller.ActivityController<HomeActivity> first = ashasHome();
        HomeActivity home = ebooks(first);
        bookButton(home, "Python Notes", R.id.library_button_download).performClick();
        first.pause().stop().destroy();
        completePendingDownload();
        HomeActivity again = ebooks(Robolectric.buildActivity(HomeActivity.class, home.getIntent()));
        AppTest.waitUntil(() -> "Remove".contentEquals(bookButton(again, "Python Notes", R.id.library_button_download).getText()));
        assertTrue(new File(app.common.DownloadUtils.getDownloadDirectory(again) + "/user-asha/pythonnotes/toc.json").isFile());
    }

    @Test
    public void aDownloadedBookWhoseOfflineRecordCannotBeWrittenIsTakenOffTheServerAndTheDevice() throws Exception {
        org.robolectric.android.controller.ActivityController<HomeActivity> controller = ashasHome();
        new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "offline_books_user-asha").mkdirs();
        HomeActivity home = ebooks(controller);
        bookButton(home, "Python Notes", R.id.library_button_download).performClick();
        completePendingDownload();
        AppTest.waitUntil(() -> backend.requests().contains("POST /readerapi/offline/bookId/pythonnotes/remove"));
        AppTest.waitUntil(() -> !new File(app.common.DownloadUtils.getDownloadDirectory(home) + "/user-asha/pythonnotes").exists());
    }
}
