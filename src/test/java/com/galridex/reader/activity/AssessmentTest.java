package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.spbmacademy.courses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import backend.StubBackend;
import support.AppTest;

/** Assessments: a store item's tests, taking one, refusals, the report pages and the leaderboard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h4000dp")
public class AssessmentTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
    }

    /** Asha reads; Ravi takes the tests, so that her lists stay as the data has them. */
    private static void asha() throws Exception {
        AppTest.logInToHome("asha@courses.example", "secret123");
    }

    /** The package's description tab, once its tests show. */
    private static StorePackageDetailActivity tests() throws InterruptedException {
        StorePackageDetailActivity page = Robolectric.buildActivity(StorePackageDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StorePackageDetailActivity.class).putExtra("PACKAGE_URL", "exam-success-pack")).setup().get();
        AppTest.waitUntil(() -> AppTest.visibleTexts(page).contains("Description"));
        ((TabLayout) page.findViewById(R.id.detail_tabs)).getTabAt(3).select();
        AppTest.waitUntil(() -> AppTest.visibleTexts(page).contains("Tests taken"));
        return page;
    }

    /** The view with this id in the row that shows the title. */
    private static View inRow(Activity activity, String title, int id) {
        View row = AppTest.findText(activity.getWindow().getDecorView(), title);
        while (row.findViewById(id) == null)
            row = (View) row.getParent();
        return row.findViewById(id);
    }

    /** Taps the row's start button and opens the player it starts, with its instructions up. */
    private static AssessmentPlayerActivity2 start(Activity page, String title) throws InterruptedException {
        inRow(page, title, R.id.take_test_button).performClick();
        Intent intent = AppTest.nextStartedActivity();
        assertEquals(AssessmentPlayerActivity2.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AssessmentPlayerActivity2.class, intent).setup().get();
    }

    private static DialogFragment instructions(AssessmentPlayerActivity2 player) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("instructions");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aPackagesTestsShowBySubjectToTakeAndTaken() throws Exception {
        asha();
        StorePackageDetailActivity page = tests();
        List<String> texts = AppTest.visibleTexts(page);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Three courses for bank and SSC exams, with a video on interest.",
                "Quantitative Aptitude", "3 Goal(s)", "3 Chapter(s)", "3 Test(s)", "33 %", "Reasoning", "2 Chapter(s)",
                "Ratios", "Untimed", "Syllogisms", "5 min", "Opens 01 Mar 2030", "Data interpretation",
                "Percentages", "Your Score : 2.00/9", "Percentage : 22.22%", "Weekly live test", "Your Score : 6.00/9")));
        assertEquals(View.GONE, inRow(page, "Weekly live test", R.id.asmt_take_test_button).getVisibility());
        assertEquals(View.VISIBLE, inRow(page, "Percentages", R.id.asmt_take_test_button).getVisibility());

        AppTest.tap(page, "Reasoning");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        texts = AppTest.visibleTexts(page);
        assertTrue(texts.containsAll(Arrays.asList("Syllogisms", "Weekly live test")));
        assertFalse(texts.contains("Ratios") || texts.contains("Percentages"));
        AppTest.tap(page, "Reasoning");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(AppTest.visibleTexts(page).contains("Ratios"));
    }

    @Test
    public void aTestSeriesPageScoresATakenTestOutOfItsQuestionsOwnMarks() throws Exception {
        asha();
        com.galridex.reader.entities.BookEntity series = new com.galridex.reader.entities.BookEntity();
        series.setWebUrlId("ssc-test-series");
        Activity page = Robolectric.buildActivity(StoreAssessmentDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                StoreAssessmentDetailActivity.class).putExtra("BOOK_Entity", series)).setup().get();
        AppTest.waitUntil(() -> AppTest.visibleTexts(page).contains("Blood relations"));
        List<String> texts = AppTest.visibleTexts(page);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Your Score : 6.00/13", "Percentage : 46.15%")));
    }

    @Test
    public void aTestIsTakenQuestionByQuestionAndTheServerScoresIt() throws Exception {
        AppTest.logInToHome("ravi@courses.example", "pass456");
        StorePackageDetailActivity page = tests();
        AssessmentPlayerActivity2 player = start(page, "Ratios");
        instructions(player).getDialog().findViewById(R.id.assessment_instruction_diaog_button).performClick();
        assertEquals(View.GONE, player.findViewById(R.id.player_timer).getVisibility());
        assertEquals("1 / 2", text(player, R.id.player_count));
        assertEquals("Ratios: 0 of 2 answered", text(player, R.id.player_goal));
        AppTest.tap(player, "40");
        assertEquals("Ratios: 1 of 2 answered", text(player, R.id.player_goal));
        player.findViewById(R.id.player_next).performClick();
        assertEquals("2:3 equals?", text(player, R.id.player_question));
        AppTest.tap(player, "3:2");
        AppTest.tap(player, "4:6");
        assertEquals("Ratios: all answered", text(player, R.id.player_goal));
        player.findViewById(R.id.player_previous).performClick();
        assertTrue(((android.widget.CompoundButton) AppTest.findText(player.getWindow().getDecorView(), "40")).isChecked());
        player.findViewById(R.id.player_submit).performClick();
        AppTest.waitUntil(player::isFinishing);
        assertEquals("Submitted. You scored 6 of 6.", ShadowToast.getTextOfLatestToast());

        StorePackageDetailActivity again = tests();
        AppTest.waitUntil(() -> AppTest.visibleTexts(again).contains("Your Score : 6.00/6"));
    }

    @Test
    public void aTimedTestCountsDownFromStartAndSubmitsItselfAtZero() throws Exception {
        AppTest.logInToHome("ravi@courses.example", "pass456");
        AssessmentPlayerActivity2 player = start(tests(), "Syllogisms");
        assertEquals("05:00", text(player, R.id.player_timer));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("05:00", text(player, R.id.player_timer));
        instructions(player).getDialog().findViewById(R.id.assessment_instruction_diaog_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertTrue(text(player, R.id.player_timer).startsWith("03:"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        AppTest.waitUntil(player::isFinishing);
        assertEquals("Submitted. You scored 0 of 3.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTimedTestKeepsCountingDownWhenTheScreenTurns() throws Exception {
        AppTest.logInToHome("ravi@courses.example", "pass456");
        inRow(tests(), "Syllogisms", R.id.take_test_button).performClick();
        ActivityController<AssessmentPlayerActivity2> controller = Robolectric.buildActivity(AssessmentPlayerActivity2.class, AppTest.nextStartedActivity()).setup();
        instructions(controller.get()).getDialog().findViewById(R.id.assessment_instruction_diaog_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        AssessmentPlayerActivity2 turned = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(text(turned, R.id.player_timer).startsWith("03:"));
    }

    @Test
    public void refusedAndEmptyTestsShowWhyAndBackLeavesTheInstructions() throws Exception {
        asha();
        StorePackageDetailActivity page = tests();
        inRow(page, "Grand live mock", R.id.take_test_button).performClick();
        AppTest.waitUntil(() -> "This live test opens on 2030-03-01 10:00".equals(ShadowToast.getTextOfLatestToast()));
        inRow(page, "Data interpretation", R.id.take_test_button).performClick();
        AppTest.waitUntil(() -> "This test has no questions yet.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        AssessmentPlayerActivity2 player = start(page, "Syllogisms");
        instructions(player).getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
    }

    @Test
    public void theReportShowsMarksRankAndGoalsAndLeadsToTheLeaderboardInPagesOf12() throws Exception {
        asha();
        StorePackageDetailActivity page = tests();
        inRow(page, "Weekly live test", R.id.asmt_show_report_button).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        AssessmentAnalyticsActivity report = Robolectric.buildActivity(AssessmentAnalyticsActivity.class, intent).setup().get();
        AppTest.waitUntil(() -> AppTest.visibleTexts(report).contains("Marks: 6 of 9"));
        assertTrue(AppTest.visibleTexts(report).containsAll(Arrays.asList("Reports", "Weekly live test", "Rank: 3 of 13",
                "Correct 2 · Incorrect 0 · Skipped 1", "Time taken: 9 min 0 s", "Series", "Classification", "Deduction")));
        assertEquals("0", ((TextView) inRow(report, "Deduction", R.id.correct_questions_count)).getText().toString());
        assertEquals("1", ((TextView) inRow(report, "Deduction", R.id.skipped_questions_count)).getText().toString());
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) report.findViewById(R.id.report_pager)).getAdapter().getCount());

        AppTest.tap(report, "Leaderboard");
        Intent board = shadowOf(report).getNextStartedActivity();
        LeaderBoardActivity leaders = Robolectric.buildActivity(LeaderBoardActivity.class, board).setup().get();
        AppTest.waitUntil(() -> AppTest.visibleTexts(leaders).contains("Vikram Rao"));
        List<String> texts = AppTest.visibleTexts(leaders);
        assertTrue(texts.containsAll(Arrays.asList("Leaderboard", "Asha Menon", "Ravi Kumar", "9.00", "Priya Nair", "6.00", "Dev Patel", "-3.00")));
        assertEquals("Asha Menon", texts.get(texts.indexOf("Leaderboard") + 2));
        assertTrue(backend.requests().stream().filter(r -> r.startsWith("GET /readerapi/assessments/test-weekly-live/org/reports")).count() >= 2);
    }

    @Test
    public void aReportOrLeaderboardTheServerRefusesSaysSo() throws Exception {
        asha();
        Intent report = new Intent(RuntimeEnvironment.getApplication(), AssessmentAnalyticsActivity.class)
                .putExtra("ASSESSMENT_id", "no-such-test").putExtra("ASSESSMENT_TITLE", "Gone");
        Robolectric.buildActivity(AssessmentAnalyticsActivity.class, report).setup();
        AppTest.waitUntil(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        Intent board = new Intent(RuntimeEnvironment.getApplication(), LeaderBoardActivity.class).putExtra("assessment_id", "no-such-test");
        LeaderBoardActivity leaders = Robolectric.buildActivity(LeaderBoardActivity.class, board).setup().get();
        AppTest.waitUntil(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppTest.visibleTexts(leaders).contains("Ravi Kumar"));
    }

    @Test
    public void theSearchsAssessmentsTabOpensATestSeriesWithItsTests() throws Exception {
        asha();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        android.widget.EditText query = search.findViewById(R.id.search_query);
        query.setText("bank");
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        AppTest.waitUntil(() -> AppTest.visibleTexts(search).contains("Banking Basics"));
        TabLayout tabs = search.findViewById(R.id.search_tabs);
        assertEquals(Arrays.asList("Tests", "Videos", "Packages"), Arrays.asList(tabs.getTabAt(0).getText().toString(),
                tabs.getTabAt(1).getText().toString(), tabs.getTabAt(2).getText().toString()));
        AppTest.tap(search, "Bank Exam Test Series");
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(StoreAssessmentDetailActivity.class.getName(), detail.getComponent().getClassName());
        StoreAssessmentDetailActivity series = Robolectric.buildActivity(StoreAssessmentDetailActivity.class, detail).setup().get();
        AppTest.waitUntil(() -> AppTest.visibleTexts(series).containsAll(Arrays.asList(
                "Timed tests in aptitude and reasoning, with reports and a leaderboard.", "Quantitative Aptitude", "Syllogisms", "Weekly live test")));
    }

    @Test
    public void aCourseTocAssessmentItemOpensThePlayer() throws Exception {
        asha();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseTocActivity2.class)
                .putExtra("COURSE_ID", "quantaptitude").putExtra("TITLE", "Quantitative Aptitude");
        CourseTocActivity2 toc = Robolectric.buildActivity(CourseTocActivity2.class, intent).setup().visible().get();
        AppTest.tap(toc, "Practice");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppTest.tap(toc, "Percentages test");
        Intent player = AppTest.nextStartedActivity();
        assertEquals(AssessmentPlayerActivity2.class.getName(), player.getComponent().getClassName());
        assertEquals("test-percentages", player.getStringExtra("ASSESSMENT_id"));
        assertEquals("<p>Ten minutes. Three marks a question; a wrong answer costs one.</p>", player.getStringExtra("ASSESSMENT_INSTRUCTION"));
    }
}
