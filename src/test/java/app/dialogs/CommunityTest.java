package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.ReportBlockActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.activity.TrendingFeedsActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.spbmacademy.courses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.StubBackend;
import support.AppTest;

/** Home's Community tab: the discussion feed, posts, comments, trending tags, report and block. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h2000dp")
public class CommunityTest {

    private static final String RULES = "Community rules: be kind and stay on topic. #welcome";
    private static final String MOCK = "My mock test score went up by 20 marks, thanks @Asha! #exam #mocktest";
    private static final String SLICING = "Is the end index of #python list slicing included? #doubt";
    private static final String LOOPS = "Sharing my notes on loops. #python";
    private static final String HIDDEN = "You blocked this member, so their post is hidden. Unblock them";

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppTest.backend();
    }

    private org.robolectric.android.controller.ActivityController<HomeActivity> community(String email, String password) throws Exception {
        Intent home = AppTest.logInToHome(email, password).putExtra("GO_TO_TAB", "COMMUNITY");
        org.robolectric.android.controller.ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class, home).setup().visible();
        AppTest.waitUntil(() -> shows(controller.get(), RULES));
        return controller;
    }

    private HomeActivity asha() throws Exception {
        return community("asha@courses.example", "secret123").get();
    }

    private static boolean shows(Activity activity, String text) {
        return AppTest.findText(activity.getWindow().getDecorView(), text) != null;
    }

    /** The row (post or comment) that shows text. */
    private static View row(Activity activity, String text) {
        View row = AppTest.findText(activity.getWindow().getDecorView(), text);
        while (row.findViewById(R.id.drop_down_icon) == null)
            row = (View) row.getParent();
        return row;
    }

    /** Opens the overflow menu of the row that shows text; the titles it offers, after tapping pick if given. */
    private static List<String> overflow(Activity activity, String text, String pick) throws Exception {
        row(activity, text).findViewById(R.id.drop_down_icon).performClick();
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            titles.add(String.valueOf(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle()));
        if (pick != null)
            menu.performItemClick(null, titles.indexOf(pick), titles.indexOf(pick));
        return titles;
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

    /** The dialog the activity shows (report result, block or unblock prompt), with its views laid out. */
    private static View dialogView(FragmentActivity activity) throws Exception {
        AppTest.waitUntil(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ReportBlockDialogFragment && f.getView() != null));
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ReportBlockDialogFragment).findFirst().get().getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theTabListsTheFeedWithItsGroupsPinnedPostsAndBlockedAuthors() throws Exception {
        HomeActivity home = asha();
        AppTest.waitUntil(() -> shows(home, HIDDEN));
        for (String shown : new String[] {"Community", "  All  ", "Banking aspirants", "Coders", "Start a discussion…",
                RULES, MOCK, SLICING, HIDDEN, "View 2 comments", "Meera Iyer", "#exam (2)", "#python (2)"})
            assertTrue(shown, shows(home, shown));
        assertFalse(shows(home, "Teachers"));
        View rules = row(home, RULES);
        assertEquals(View.VISIBLE, rules.findViewById(R.id.pin_icon).getVisibility());
        assertEquals(View.VISIBLE, row(home, MOCK).findViewById(R.id.feed_image).getVisibility());
        AppTest.waitUntil(() -> ((android.widget.ImageView) row(home, MOCK).findViewById(R.id.feed_image)).getDrawable() != null);
        assertEquals(View.GONE, row(home, SLICING).findViewById(R.id.pin_icon).getVisibility());

        AppTest.tap(home, "Coders");
        AppTest.waitUntil(() -> !shows(home, MOCK) && shows(home, LOOPS));
        assertTrue(shows(home, SLICING));
        assertFalse(shows(home, RULES));
    }

    @Test
    public void aPostsImageFromTheBackendShowsThroughTheAppsTypedGlideRequests() throws Exception {
        HomeActivity home = asha();
        assertTrue(com.bumptech.glide.Glide.with(home) instanceof app.common.GlideRequestManager);
        android.widget.ImageView image = row(home, MOCK).findViewById(R.id.feed_image);
        AppTest.waitUntil(() -> image.getDrawable() != null);
        android.graphics.drawable.Drawable shown = image.getDrawable() instanceof android.graphics.drawable.TransitionDrawable
                ? ((android.graphics.drawable.TransitionDrawable) image.getDrawable()).getDrawable(1) : image.getDrawable();
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) shown).getBitmap();
        assertEquals(120, bitmap.getWidth());
        assertEquals(80, bitmap.getHeight());
        assertTrue(backend.requests().contains("GET /readerapi/discussions/images/mock-score.png"));
    }

    @Test
    public void theOverflowOffersReportAndBlockOnOthersPostsDeleteOnOnesOwnAndNothingOnAnAdminsPost() throws Exception {
        HomeActivity home = asha();
        assertEquals(List.of("Report post", "Report member", "Block member"), overflow(home, MOCK, null));
        assertEquals(List.of("Delete post"), overflow(home, SLICING, null));
        assertEquals(List.of(), overflow(home, RULES, null));
    }

    @Test
    public void aDiscussionStartedInAGroupShowsInTheFeedAndItsOwnerDeletesIt() throws Exception {
        org.robolectric.android.controller.ActivityController<HomeActivity> controller = community("asha@courses.example", "secret123");
        HomeActivity home = controller.get();
        AppTest.tap(home, "Start a discussion…");
        Intent start = shadowOf(home).getNextStartedActivity();
        assertEquals(StartDiscussionActivity.class.getName(), start.getComponent().getClassName());
        StartDiscussionActivity screen = Robolectric.buildActivity(StartDiscussionActivity.class, start).setup().get();
        screen.findViewById(R.id.post_button).performClick();
        assertEquals("Write something first", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.post_input)).setText("Anyone up for a mock test on Sunday?");
        ((android.widget.Spinner) screen.findViewById(R.id.group_spinner)).setSelection(1);
        screen.findViewById(R.id.post_button).performClick();
        AppTest.waitUntil(screen::isFinishing);

        controller.pause().resume();
        AppTest.waitUntil(() -> shows(home, "Anyone up for a mock test on Sunday?"));
        AppTest.tap(home, "Coders");
        AppTest.waitUntil(() -> !shows(home, MOCK) && shows(home, "Anyone up for a mock test on Sunday?"));
        overflow(home, "Anyone up for a mock test on Sunday?", "Delete post");
        AppTest.waitUntil(() -> !shows(home, "Anyone up for a mock test on Sunday?"));
        assertTrue(shows(home, SLICING));
    }

    @Test
    public void aMemberOfNoGroupCannotStartADiscussion() throws Exception {
        HomeActivity anita = community("anita@courses.example", "campus789").get();
        AppTest.tap(anita, "Start a discussion…");
        assertEquals("You are not part of any group yet.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(anita).getNextStartedActivity());
    }

    @Test
    public void aTutorSeesNoGroupsAndStartsADiscussionWithoutChoosingOne() throws Exception {
        HomeActivity tutor = community("iyer@courses.example", "teach123").get();
        assertFalse(shows(tutor, "Banking aspirants"));
        AppTest.tap(tutor, "Start a discussion…");
        assertTrue(shadowOf(tutor).getNextStartedActivity().getBooleanExtra("IS_COURSE", false));
    }

    @Test
    public void aBlockedMemberIsUnblockedAndBlockedAgainFromTheFeed() throws Exception {
        String banking = "Which books do you use for #banking awareness? #exam";
        HomeActivity home = asha();
        AppTest.tap(home, HIDDEN);
        View prompt = dialogView(home);
        assertEquals("Unblock Ravi Kumar", text(prompt, R.id.title_text));
        prompt.findViewById(R.id.action_button).performClick();
        assertEquals("Member unblocked", ShadowToast.getTextOfLatestToast());
        AppTest.waitUntil(() -> shows(home, banking));
        AppTest.waitUntil(() -> backend.requests().contains("POST /readerapi/users/user-ravi/unblock"));
        assertFalse(blockedUserNames().contains("Ravi Kumar"));

        overflow(home, banking, "Block member");
        prompt = dialogView(home);
        assertEquals("Block Ravi Kumar", text(prompt, R.id.title_text));
        assertEquals("Block Ravi", text(prompt, R.id.action_button));
        prompt.findViewById(R.id.action_button).performClick();
        assertEquals("Member blocked", ShadowToast.getTextOfLatestToast());
        AppTest.waitUntil(() -> !shows(home, banking));
        assertTrue(shows(home, HIDDEN));
        AppTest.waitUntil(() -> backend.requests().contains("POST /readerapi/users/user-ravi/block"));
        assertTrue(blockedUserNames().contains("Ravi Kumar"));
    }

    /** The names the account's blocked list shows. */
    private static List<String> blockedUserNames() throws Exception {
        Activity screen = Robolectric.buildActivity(com.galridex.reader.home.activities.BlockedUsersActivity.class).setup().get();
        AppTest.waitUntil(() -> AppTest.visibleTexts(screen).contains("Anita Nair"));
        return AppTest.visibleTexts(screen);
    }

    @Test
    public void aPostIsReportedWithAReasonAndItsAuthorReported() throws Exception {
        HomeActivity home = asha();
        overflow(home, MOCK, "Report post");
        Intent report = shadowOf(home).getNextStartedActivity();
        assertEquals(ReportBlockActivity.class.getName(), report.getComponent().getClassName());
        ReportBlockActivity screen = Robolectric.buildActivity(ReportBlockActivity.class, report).setup().visible().get();
        screen.findViewById(R.id.close_button).performClick();
        assertEquals("Please select a reason", ShadowToast.getTextOfLatestToast());
        AppTest.tap(screen, "Hate speech");
        screen.findViewById(R.id.close_button).performClick();
        View result = dialogView(screen);
        assertEquals("Post reported", text(result, R.id.title_text));
        assertEquals(View.GONE, result.findViewById(R.id.close_button).getVisibility());
        result.findViewById(R.id.action_button).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(backend.requests().contains("POST /readerapi/feeds/post-mock-score/reportabuse"));

        overflow(home, MOCK, "Report member");
        screen = Robolectric.buildActivity(ReportBlockActivity.class, shadowOf(home).getNextStartedActivity()).setup().visible().get();
        AppTest.tap(screen, "Spam or advertising");
        screen.findViewById(R.id.close_button).performClick();
        assertEquals("Member reported", text(dialogView(screen), R.id.title_text));
    }

    @Test
    public void thePostScreenShowsAPostFromTheFeedReportsItAndOpensItsComments() throws Exception {
        HomeActivity home = asha();
        row(home, MOCK).findViewById(R.id.feed_image).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), open.getComponent().getClassName());
        PostDetailActivity post = Robolectric.buildActivity(PostDetailActivity.class, open).setup().visible().get();
        for (String shown : new String[] {MOCK, "Kiran Rao", "View 2 comments", "Comment"})
            assertTrue(shown, shows(post, shown));
        overflow(post, MOCK, "Report post");
        AppTest.waitUntil(() -> "Post reported".equals(ShadowToast.getTextOfLatestToast()));
        AppTest.tap(post, "View 2 comments");
        assertEquals(CommentDetailActivity.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePostScreenLoadsAPostByIdItsOwnerDeletesItAndAWrongIdIsTold() throws Exception {
        AppTest.logInToHome("asha@courses.example", "secret123");
        StartDiscussionActivity start = Robolectric.buildActivity(StartDiscussionActivity.class,
                new Intent().putExtra("IS_COURSE", true)).setup().get();
        ((EditText) start.findViewById(R.id.post_input)).setText("A post to delete from its own screen #cleanup");
        start.findViewById(R.id.post_button).performClick();
        AppTest.waitUntil(start::isFinishing);
        String id = null;
        java.util.HashMap<String, String> mine = new java.util.HashMap<>(java.util.Map.of("filter", "Started"));
        org.json.JSONArray posts = new org.json.JSONObject(api.client.ApiClient.get("userfeed/get", mine).getBody()).getJSONArray("data");
        for (int i = 0; i < posts.length(); i++)
            if (posts.getJSONObject(i).getString("post-html-text").equals("A post to delete from its own screen #cleanup"))
                id = posts.getJSONObject(i).getString("_id");

        PostDetailActivity post = Robolectric.buildActivity(PostDetailActivity.class, new Intent().putExtra("post_id", id)).setup().visible().get();
        AppTest.waitUntil(() -> shows(post, "A post to delete from its own screen #cleanup"));
        android.text.Spanned text = (android.text.Spanned) AppTest.findText(post.getWindow().getDecorView(),
                "A post to delete from its own screen #cleanup").getText();
        Intent hashtag = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(text.getSpans(0, text.length(), android.text.style.URLSpan.class)[0].getURL()));
        assertEquals(TrendingFeedsActivity.class.getName(), post.getPackageManager().resolveActivity(hashtag, 0).activityInfo.name);
        assertEquals("#cleanup", Robolectric.buildActivity(TrendingFeedsActivity.class, hashtag).setup().get().getSupportActionBar().getTitle());
        assertEquals(List.of("Delete post"), overflow(post, "A post to delete from its own screen #cleanup", "Delete post"));
        AppTest.waitUntil(post::isFinishing);
        assertEquals(404, api.client.ApiClient.get("userfeed/" + id + "/get", new java.util.HashMap<>()).getStatusCode());

        Robolectric.buildActivity(PostDetailActivity.class, new Intent().putExtra("post_id", id)).setup();
        AppTest.waitUntil(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPostDeletedOnItsScreenIsGoneFromTheFeedOnReturn() throws Exception {
        String sheet = "My formula sheet for simple and compound interest";
        org.robolectric.android.controller.ActivityController<HomeActivity> controller = community("asha@courses.example", "secret123");
        HomeActivity home = controller.get();
        AppTest.waitUntil(() -> shows(home, sheet));
        row(home, sheet).findViewById(R.id.feed_image).performClick();
        PostDetailActivity post = Robolectric.buildActivity(PostDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup().visible().get();
        overflow(post, sheet, "Delete post");
        AppTest.waitUntil(post::isFinishing);

        controller.pause().resume();
        AppTest.waitUntil(() -> shows(home, MOCK) && !shows(home, sheet));
    }

    @Test
    public void theCommentsOfAPostShowACommentIsAddedAndAnotherMembersCommentReported() throws Exception {
        HomeActivity home = asha();
        AppTest.tap(home, "View 1 comments");
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(CommentDetailActivity.class.getName(), open.getComponent().getClassName());
        CommentDetailActivity comments = Robolectric.buildActivity(CommentDetailActivity.class, open).setup().visible().get();
        assertTrue(shows(comments, "No, the end index is left out."));
        comments.findViewById(R.id.send_button).performClick();
        assertEquals("Write something first", ShadowToast.getTextOfLatestToast());
        ((EditText) comments.findViewById(R.id.comment_input)).setText("Thanks, that makes sense.");
        comments.findViewById(R.id.send_button).performClick();
        AppTest.waitUntil(() -> ((EditText) comments.findViewById(R.id.comment_input)).length() == 0);
        assertTrue(shows(comments, "Thanks, that makes sense."));
        assertTrue(CommunityFragment.allFeedUpdated);

        assertEquals(List.of("Report comment", "Block member"), overflow(comments, "No, the end index is left out.", "Report comment"));
        Intent report = shadowOf(comments).getNextStartedActivity();
        assertEquals("comment-slicing", report.getStringExtra("COMMENT_ID"));
        ReportBlockActivity screen = Robolectric.buildActivity(ReportBlockActivity.class, report).setup().visible().get();
        AppTest.tap(screen, "Something else");
        screen.findViewById(R.id.close_button).performClick();
        assertEquals("Comment reported", text(dialogView(screen), R.id.title_text));
        assertTrue(backend.requests().contains("POST /readerapi/comments/comment-slicing/reportabuse"));
    }

    @Test
    public void aTrendingTagOpensTheFeedOfItsPostsWhoseChipsNarrowIt() throws Exception {
        HomeActivity home = asha();
        AppTest.tap(home, "#exam (2)");
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals("exam", open.getStringExtra("FEED_ID"));
        TrendingFeedsActivity tag = Robolectric.buildActivity(TrendingFeedsActivity.class, open).setup().visible().get();
        AppTest.waitUntil(() -> shows(tag, MOCK) && shows(tag, HIDDEN));
        assertFalse(shows(tag, SLICING) || shows(tag, "Start a discussion…"));
        assertEquals("#exam", tag.getSupportActionBar().getTitle());
        AppTest.tap(tag, "Tagged");
        AppTest.waitUntil(() -> !shows(tag, HIDDEN) && shows(tag, MOCK));
    }

    @Test
    public void aLinkInAPostOpensItsPage() throws Exception {
        HomeActivity home = asha();
        TextView post = AppTest.findText(home.getWindow().getDecorView(), RULES);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 2, 2, 0);
        post.getMovementMethod().onTouchEvent(post, (android.text.Spannable) post.getText(), up);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.org/community-rules", view.getDataString());
    }

    @Test
    public void aCoursesDiscussionListsItsPostsWithTheirLessonsAndASampleCannotPost() throws Exception {
        HomeActivity home = asha();
        CommunityFragment discussion = new CommunityFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("FEED_TYPE", "All");
        args.putBoolean("FROM_COURSE_TAB", true);
        args.putBoolean("IS_SAMPLE", true);
        args.putString("COURSE_ID", "quantaptitude");
        discussion.setArguments(args);
        home.getSupportFragmentManager().beginTransaction().replace(R.id.home_container, discussion).commitNow();
        AppTest.waitUntil(() -> shows(home, "Is there a shortcut for ratio problems?"));
        for (String shown : new String[] {"All", "Started", "Commented", "Tagged", "Ask a question about this lesson…", "Ratios"})
            assertTrue(shown, shows(home, shown));
        assertFalse(shows(home, RULES));
        AppTest.tap(home, "Ask a question about this lesson…");
        assertEquals("Enroll in this course to join its discussion.", ShadowToast.getTextOfLatestToast());
        AppTest.tap(home, "Started");
        AppTest.waitUntil(() -> shows(home, "No discussions yet"));
        assertFalse(shows(home, "Is there a shortcut for ratio problems?"));
    }
}
