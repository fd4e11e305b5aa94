package com.galridex.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AnnotationsActivity2;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.activity.MainPdfReaderActivity;
import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.spbmacademy.courses.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.common.DownloadUtils;
import backend.StubBackend;
import support.AppTest;

/** The readers' tables of contents (from the server for a preview, else the downloaded book's) and annotations. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTocTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
        AppTest.logInToHome("asha@courses.example", "secret123");
    }

    private static <T extends Activity> T reader(Class<T> type, String bookId, boolean sample, boolean downloaded) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("BOOK_ID_EXIST", bookId)
                .putExtra("BOOK_WEB_URL", bookId.equals("bankingguide") ? "banking-guide" : bookId)
                .putExtra("IS_SAMPLE", sample).putExtra("BOOK_DOWNLOAD_FLAG", downloaded);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The titles of the contents' rows, once the contents are in. */
    private static List<String> rows(Activity reader) throws InterruptedException {
        ListView list = reader.findViewById(R.id.mainTreeView);
        AppTest.waitUntil(() -> list.getAdapter() != null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) row(list.getAdapter(), i, list).findViewById(R.id.headerTitle)).getText().toString());
        return titles;
    }

    private static View row(ListAdapter adapter, int position, ViewGroup parent) {
        return ((ViewGroup) adapter.getView(position, null, parent)).getChildAt(1);
    }

    private static void tap(Activity reader, String title) throws InterruptedException {
        ListView list = reader.findViewById(R.id.mainTreeView);
        row(list.getAdapter(), rows(reader).indexOf(title), list).performClick();
    }

    private static String section(Activity reader) {
        String url = shadowOf((WebView) reader.findViewById(R.id.reader_web_view)).getLastLoadedUrl();
        return url.substring(url.indexOf('#') + 1);
    }

    private static void downloadedBook(String bookId, String toc) throws Exception {
        File dir = new File(DownloadUtils.getDownloadDirectory(RuntimeEnvironment.getApplication()) + "/"
                + ApplicationLevel.getInstance().getUserId() + "/" + bookId);
        FileUtils.writeStringToFile(new File(dir, "toc.json"), toc, StandardCharsets.UTF_8);
    }

    @Test
    public void aPreviewsContentsComeFromTheServerAndOnlyItsSampleOpens() throws Exception {
        FixedFormatReaderActivity reader = reader(FixedFormatReaderActivity.class, "bankingguide", true, false);
        assertEquals(List.of("Banks and their kinds", "Money and credit"), rows(reader));
        ListView list = reader.findViewById(R.id.mainTreeView);
        ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0).performClick();
        assertEquals(List.of("Banks and their kinds", "Central banks", "Commercial banks", "Money and credit"), rows(reader));
        tap(reader, "Banks and their kinds");
        assertEquals("ch1", section(reader));
        tap(reader, "Money and credit");
        assertEquals(StoreBookDetailActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        assertTrue(backend.requests().contains("GET /readerapi/books/bankingguide/toc"));
    }

    @Test
    public void aDownloadedBooksContentsAreItsOwnAndABookNotFoundSaysSo() throws Exception {
        downloadedBook("pythonnotes", "[{\"id\":\"p1\",\"label\":\"Getting Python\",\"branch\":null},{\"id\":\"p2\",\"label\":\"Lists\",\"branch\":null}]");
        ReflowReaderActivity reader = reader(ReflowReaderActivity.class, "pythonnotes", false, true);
        assertEquals(List.of("Getting Python", "Lists"), rows(reader));
        tap(reader, "Lists");
        assertEquals("p2", section(reader));
        assertTrue(backend.requests().stream().noneMatch(r -> r.contains("pythonnotes/toc")));

        reader(com.galridex.reader.activity.PdfReaderActivity.class, "nosuchbook", true, false);
        AppTest.waitUntil(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aDownloadedPdfsSectionOpensAtItsPage() throws Exception {
        downloadedBook("bankingguide", "[{\"id\":\"12\",\"label\":\"Loans\",\"branch\":null}]");
        File book = new File(DownloadUtils.getDownloadDirectory(RuntimeEnvironment.getApplication()) + "/"
                + ApplicationLevel.getInstance().getUserId() + "/bankingguide.spk");
        FileUtils.writeStringToFile(book, "%PDF-1.4", StandardCharsets.UTF_8);
        MainPdfReaderActivity reader = reader(MainPdfReaderActivity.class, "bankingguide", false, true);
        assertEquals(List.of("Loans"), rows(reader));
        tap(reader, "Loans");
        Intent pages = shadowOf(reader).getNextStartedActivity();
        assertEquals(CoursePdfPlayerActivity.class.getName(), pages.getComponent().getClassName());
        assertEquals(11, pages.getIntExtra("PAGE", 0));
    }

    @Test
    public void annotationsListDeleteAndTakeTheReaderToTheirSection() throws Exception {
        FixedFormatReaderActivity reader = reader(FixedFormatReaderActivity.class, "bankingguide", false, false);
        shadowOf(reader).clickMenuItem(2);
        Intent open = shadowOf(reader).getNextStartedActivityForResult().intent;
        AnnotationsActivity2 annotations = Robolectric.buildActivity(AnnotationsActivity2.class, open).setup().visible().get();
        AppTest.waitUntil(() -> AppTest.findText(annotations.getWindow().getDecorView(), "credit creation") != null);
        assertTrue(AppTest.visibleTexts(annotations).contains("Regulates the others"));
        View row = (View) AppTest.findText(annotations.getWindow().getDecorView(), "credit creation").getParent().getParent();
        row.findViewById(R.id.annotation_delete_btn).performClick();
        AppTest.waitUntil(() -> "Annotation removed.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backend.requests().contains("POST /readerapi/activities/mark1/delete"));
        assertTrue(AppTest.findText(annotations.getWindow().getDecorView(), "credit creation") == null);

        AppTest.tap(annotations, "Regulates the others");
        assertEquals(1, shadowOf(annotations).getResultCode());
        Intent result = shadowOf(annotations).getResultIntent();
        assertEquals("ch1-1", result.getStringExtra("GO_TO_PAGE"));
        shadowOf(reader).receiveResult(open, 1, result);
        assertEquals("ch1-1", section(reader));
    }

    @Test
    public void anAnnotationDeletedAsTheScreenClosesLeavesTheClosedScreenAlone() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AnnotationsActivity2.class).putExtra("BOOK_ID_EXIST", "pythonnotes");
        org.robolectric.android.controller.ActivityController<AnnotationsActivity2> screen =
                Robolectric.buildActivity(AnnotationsActivity2.class, open).setup().visible();
        AppTest.waitUntil(() -> AppTest.findText(screen.get().getWindow().getDecorView(), "lists are mutable") != null);
        View row = (View) AppTest.findText(screen.get().getWindow().getDecorView(), "lists are mutable").getParent().getParent();
        row.findViewById(R.id.annotation_delete_btn).performClick();
        screen.pause().stop().destroy();
        for (int i = 0; i < 50 && !backend.requests().contains("POST /readerapi/activities/mark2/delete"); i++)
            Thread.sleep(100);
        Thread.sleep(500);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
