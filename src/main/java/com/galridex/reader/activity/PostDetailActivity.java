/*
 * Shows one discussion post (avatar, optional image, author name, HTML body, timestamp and comment
 * count) and lets the user open its comments or act on it through an overflow menu. onCreate takes
 * the post ready-made from the launching Intent or, given only a post id, starts LoadPostTask,
 * whose parseDiscussion fills the shared discussion field before populateViews binds it. Menu
 * choices start DeletePostTask, ReportPostTask or a UserReportTask. Each starter cancels its
 * earlier task, and the three inner tasks share one progressDialog. Every inner task ends with one
 * of four strings ("true", "false", "no_internet" or the auth-mismatch body), which its
 * onPostExecute switches on.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.spbmacademy.courses.R;

import common.AppUtils;
import app.common.SessionUtility;
import app.common.UserReportTask;
import app.dialogs.CommunityFragment;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiClient;
import api.client.ApiResponse;

import imaging.ImageRequestOptions;

import transitions.ImageTransition;

public class PostDetailActivity extends AppCompatActivity {

    private ConstraintLayout container;
    private ImageView profilePic;
    private ImageView feedImage;
    private ImageView dropDownIcon;
    private ImageView pinIcon;
    private TextView profileName;
    private TextView timestamp;
    private TextView questionText;
    private TextView commentsCount;
    private TextView answerButton;
    /**
     * Compared case-insensitively with the post owner's id in showOverflowMenu to choose which
     * menu items are visible.
     */
    private String currentUserId = "";
    private boolean isSample = false;
    private RequestManager imageLoader;
    /**
     * The post on screen. It is set from the Intent on the UI thread, or by parseDiscussion on a
     * background thread, and is then read by populateViews, the menu handlers and
     * openCommentDetail.
     */
    private DiscussionEntity discussion;
    private SessionUtility session;
    /**
     * Read only when the Intent carries COURSE_ID, and forwarded to the comment screen only in
     * that case.
     */
    private String courseId, itemId;
    private LoadPostTask loadPostTask;
    private DeletePostTask deletePostTask;
    /**
     * Shared by all three inner tasks. onPreExecute reuses a live dialog, and onPostExecute
     * dismisses it and sets it to null, so the next task builds a new one with its own message.
     */
    private ProgressDialog progressDialog;
    /**
     * True only when the launching Intent had COURSE_ID. It gates the course extras and IS_SAMPLE
     * in openCommentDetail.
     */
    private boolean hasCourseInfo = false;
    private boolean isCourseDownloaded = false;
    private ApplicationLevel app;
    private UserReportTask reportUserTask;
    private PostDetailActivity.ReportPostTask reportPostTask;
    /**
     * One instance is reused: each use copies the container's current constraints, changes the
     * image ratio and applies them back.
     */
    private final ConstraintSet constrainSet = new ConstraintSet();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ApplicationLevel.getInstance();
        // The secure flag stops screenshots and screen recording of this window. It is set before
        // setContentView and only when the analytics check returns true.
        if (app.isAnalyticsEnabled()) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_post_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        container = findViewById(us.zoom.videomeetings.R.id.linearLayout);
        profilePic = findViewById(R.id.profile_pic);
        feedImage = findViewById(R.id.feed_image);
        dropDownIcon = findViewById(R.id.drop_down_icon);
        pinIcon = findViewById(R.id.pin_icon);
        profileName = findViewById(R.id.profile_name);
        timestamp = findViewById(R.id.timestamp);
        questionText = findViewById(R.id.txt_question);
        answerButton = findViewById(R.id.btn_answer);
        commentsCount = findViewById(R.id.txt_comments_count);

        answerButton.setText(app.getLocalizedString(R.string.comment, "comment"));

        // Read once here. Later changes to the user id are not seen by the menu logic.
        currentUserId = app.getUserId();
        imageLoader = Glide.with(this);
        session = SessionUtility.getInstance(this);

        Intent intent = getIntent();
        // With "comments_data" the whole post arrives serialized, so no network call is made. The
        // course extras are optional and are read only when COURSE_ID is present.
        if (intent.hasExtra("comments_data")) {
            discussion = (DiscussionEntity) intent.getSerializableExtra("comments_data");
            if (intent.hasExtra("COURSE_ID")) {
                courseId = intent.getStringExtra("COURSE_ID");
                itemId = intent.getStringExtra("ITEM_ID");
                isCourseDownloaded = intent.getBooleanExtra("IS_COURSE_DOWNLOADED", false);
                hasCourseInfo = true;
            }
            if (intent.hasExtra("IS_SAMPLE")) {
                isSample = intent.getBooleanExtra("IS_SAMPLE", false);
            }
            populateViews();
        } else {
            // Without a serialized post only an id is sent. The views stay unbound until
            // LoadPostTask finishes with "true".
            loadPost(intent.getStringExtra("post_id"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels any earlier report-post task so only the newest runs. The thread-pool executor lets
     * it run alongside other tasks instead of waiting behind them on the default serial executor.
     */
    private void reportPost(String feedId) {
        if (reportPostTask != null) {
            reportPostTask.cancel(true);
        }
        reportPostTask = new ReportPostTask();
        reportPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedId);
    }

    /**
     * Same cancel-then-start pattern, with a new UserReportTask bound to this activity and given
     * the post owner's id.
     */
    private void reportUser(String userId) {
        if (reportUserTask != null) {
            reportUserTask.cancel(true);
        }
        reportUserTask = new UserReportTask(this);
        reportUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId);
    }

    /**
     * Binds the current discussion to the views. It is called from onCreate for Intent data or
     * from LoadPostTask on success, and needs discussion to be non-null.
     */
    private void populateViews() {
        dropDownIcon.setOnClickListener(v -> showOverflowMenu(v));
        if (discussion.isPinned()) {
            pinIcon.setVisibility(View.VISIBLE);
        } else {
            pinIcon.setVisibility(View.GONE);
        }
        // The avatar uses the shared avatar request options and shows a placeholder drawable until
        // the remote image arrives.
        RequestBuilder<Drawable> requestBuilder = imageLoader.load(discussion.getProfileImageUrl()).apply(ImageRequestOptions.avatar()).placeholder(R.drawable.avatar);
        requestBuilder.transition(ImageTransition.defaultTransition()).into(profilePic);
        // The aspect ratio is set before loading so the layout reserves the right height early.
        // For example, width 1200 and height 800 give the ratio string "1200:800", a 3:2 box.
        if (discussion.getImgUrl() != null) {
            constrainSet.clone(container);
            constrainSet.setDimensionRatio(feedImage.getId(), String.format("%d:%d", discussion.getImgWidth(), discussion.getImgHeight()));
            constrainSet.applyTo(container);
            imageLoader.load(discussion.getImgUrl()).transition(ImageTransition.defaultTransition()).into(feedImage);
            feedImage.setVisibility(View.VISIBLE);
        } else {
            feedImage.setVisibility(View.GONE);
        }
        profileName.setText(discussion.getName());
        if (discussion.isAdmin()) {
            // badge drawable shown next to admin names
            profileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 2131232359, 0);
        } else {
            profileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // Without a link movement method, anchors in the HTML, including the hashtag links made by
        // formatHashtags, would not respond to taps.
        questionText.setMovementMethod(LinkMovementMethod.getInstance());
        questionText.setText(Html.fromHtml(discussion.getPostHtml()));
        timestamp.setText(discussion.getCreatedDate());
        // A null or empty list hides the count. For three comments, the localized view_comment
        // format is filled with 3.
        if (discussion.getComments() != null && discussion.getComments().size() > 0) {
            String txtComments = app.getLocalizedFormat(R.string.view_comment, "view_comment", discussion.getComments().size());
            commentsCount.setText(txtComments);
            commentsCount.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the view's space, so the rest of the layout does
            // not move.
            commentsCount.setVisibility(View.INVISIBLE);

        }
        // Both the count and the answer button open the same comment screen with the same data.
        commentsCount.setOnClickListener(this::onCommentsClicked);
        answerButton.setOnClickListener(this::onAnswerClicked);
    }

    private void onCommentsClicked(View view) {
        openCommentDetail(discussion);
    }

    private void onAnswerClicked(View view) {
        openCommentDetail(discussion);
    }

    /**
     * Cancels any earlier delete task, then runs a new one on the thread pool with the post's feed
     * id.
     */
    private void deletePost(String feedId) {
        if (deletePostTask != null) {
            deletePostTask.cancel(true);
        }
        deletePostTask = new DeletePostTask();
        deletePostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedId);
    }

    /**
     * Returns false on every path. Reporting an admin's account is ignored. Reporting a post needs
     * a logged-in session, and otherwise only a toast appears. Delete has no check here because
     * showOverflowMenu hides it from non-owners.
     */
    private boolean onOverflowItemClicked(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.delete_post) {
            deletePost(discussion.getFeedId());
        } else if (menuItem.getItemId() == R.id.report_user) {
            if (discussion.isAdmin())
                return false;

            reportUser(discussion.getOwnerId());
        } else if (menuItem.getItemId() == R.id.report_post) {

            if (session.isLoggedIn()) {
                reportPost(discussion.getFeedId());
            } else {
                Toast.makeText(this, app.getLocalizedString(R.string.default_login_alert, "default_login_alert"),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }
        return false;
    }

    /**
     * Builds the popup on each tap, so titles and visibility always reflect the current discussion
     * and user.
     */
    private void showOverflowMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.discussion_overflow_menu, popupMenu.getMenu());

        MenuItem itemReportPost = popupMenu.getMenu().findItem(R.id.report_post);
        MenuItem itemDeletePost = popupMenu.getMenu().findItem(R.id.delete_post);
        MenuItem itemReportUser = popupMenu.getMenu().findItem(R.id.report_user);

        // The titles are replaced with localized strings, falling back to the given keys.
        itemReportPost.setTitle(app.getLocalizedString(R.string.reportabuse, "reportabuse"));
        itemDeletePost.setTitle(app.getLocalizedString(R.string.delete_post, "delete_post"));
        itemReportUser.setTitle(app.getLocalizedString(R.string.reportuser, "reportuser"));

        // The owner id must be non-null here. For a non-owner, delete is hidden and both report
        // items are shown. For the owner, both report items are hidden and delete keeps the
        // visibility set in the menu resource.
        if (!discussion.getOwnerId().equalsIgnoreCase(currentUserId)) {
            itemDeletePost.setVisible(false);
            itemReportUser.setVisible(true);
            itemReportPost.setVisible(true);
        } else {
            itemReportPost.setVisible(false);
            itemReportUser.setVisible(false);
        }

        popupMenu.setOnMenuItemClickListener(this::onOverflowItemClicked);
        popupMenu.show();
    }

    /**
     * Passes the entity as "comments_data". The course extras and IS_SAMPLE are forwarded only
     * when they came in with COURSE_ID, so a screen opened from a post id sends none of them.
     */
    private void openCommentDetail(DiscussionEntity discussion) {
        Intent intent = new Intent(PostDetailActivity.this, CommentDetailActivity.class);
        intent.putExtra("comments_data", discussion);
        if (hasCourseInfo) {
            intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("ITEM_ID", itemId);
            intent.putExtra("IS_SAMPLE", isSample);
        }
        startActivity(intent);
    }

    /**
     * Each element of the "data" array overwrites discussion, so after the loop it holds the last
     * element, and an empty array leaves it unchanged. Missing required keys throw JSONException.
     * Optional ones fall back: isPinned to false, fname to "User", role to "student".
     */
    private void parseDiscussion(String jsonString) throws JSONException {
        // Reads timestamps with milliseconds and a literal trailing Z as UTC. The same formatter
        // is passed to AppUtils.formatDate for the post and for every comment.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject responseObj = new JSONObject(jsonString);

        JSONArray arr = responseObj.getJSONArray("data");

        for (int i = 0; i < arr.length(); i++) {
            discussion = new DiscussionEntity();
            JSONObject discussionObj = arr.getJSONObject(i);
            discussion.setFeedId(discussionObj.getString("_id"));
            discussion.setPinned(discussionObj.optBoolean("isPinned", false));
            discussion.setPostHtml(formatHashtags(discussionObj.getString("post-html-text")));
            discussion.setOwnerId(discussionObj.getString("ownerId"));
            // The avatar URL is built from the owner id, with the current user's id added as a
            // query parameter.
            discussion.setProfileImageUrl("https://courses.example/readerapi/profile/" + discussionObj.getString("ownerId") +
                    "/thumb?userId=" + app.getUserId());
            discussion.setName(discussionObj.getJSONObject("owner-info").optString("fname", "User"));

            // Any role other than "student" (case-insensitive) marks an admin. For example,
            // "teacher" gives admin, and a missing role counts as student.
            if (discussionObj.getJSONObject("owner-info").optString("role", "student").equalsIgnoreCase("student")) {
                discussion.setIsAdmin(false);
            } else {
                discussion.setIsAdmin(true);
            }

            discussion.setCreatedDate(AppUtils.formatDate(discussionObj.getJSONObject("createdDate").getString("$date"), sdf));
            // A list is always attached, even an empty one when the "comments" key is absent, so
            // populateViews sees zero rather than null for parsed posts.
            ArrayList<CommentsEntity> comments = new ArrayList<>();
            if (discussionObj.has("comments")) {
                JSONArray commentArray = discussionObj.getJSONArray("comments");
                for (int j = 0; j < commentArray.length(); j++) {
                    CommentsEntity comment = new CommentsEntity();
                    JSONObject commentObj = commentArray.getJSONObject(j);

                    // Unlike the post author, a comment author with no fname gets an empty name.
                    comment.setName(commentObj.getJSONObject("comment-owner-info").optString("fname", ""));

                    if (commentObj.getJSONObject("comment-owner-info").optString("role", "student").equalsIgnoreCase("student"))
                        comment.setIsAdmin(false);
                    else
                        comment.setIsAdmin(true);

                    comment.setCommentId(commentObj.getString("_id"));
                    // Comment HTML goes through the same hashtag linking as the post body.
                    comment.setCommentHtml(formatHashtags(commentObj.getString("comment-html-text")));
                    comment.setTime(AppUtils.formatDate(commentObj.getJSONObject("createdDate").getString("$date"), sdf));
                    comment.setUserId(commentObj.getString("userId"));
                    comment.setProfileUrl("https://courses.example/readerapi/profile/" + commentObj.getString("userId") +
                            "/thumb?userId=" + app.getUserId());
                    comments.add(comment);
                }

            }
            discussion.setComments(comments);
        }
    }

    // Wraps each hashtag in a link using the sphashtag scheme
    private String formatHashtags(String inputHtml) {
        // The &nbsp; entity is turned into a space first. Otherwise "#tag&nbsp;" would fail the
        // lookahead, because & is one of the rejected following symbols.
        String outputHtml = inputHtml.replace("&nbsp;", " ");

        // \B requires the # not to follow a word character, and the tag needs at least two
        // lowercase letters or digits. The lookahead rejects a tag followed by a listed symbol, or
        // by optional ?., then a word character. So "#ab" and "#abc." at a sentence end match, but
        // "#a", "#ABC" and "#abc.def" do not. For "#abc.def", backtracking to "#ab" still fails,
        // because "c" follows.
        Pattern patternWithEscaping = Pattern.compile("\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w)");

        Matcher matcherEscape = patternWithEscaping.matcher(outputHtml);
        // StringBuffer is used because this appendReplacement overload takes one.
        StringBuffer sb = new StringBuffer();
        while (matcherEscape.find()) {
            String text = matcherEscape.group();
            text = text.replace(" ", "");
            // quoteReplacement makes appendReplacement copy the link literally instead of reading
            // $ or \ as group references. For example, "#java" becomes an anchor whose href uses
            // the sphashtag scheme and ends in "/java/", and whose text stays "#java".
            matcherEscape.appendReplacement(sb, Matcher.quoteReplacement(
                    "<a href='sphashtag://com.galridex.reader.activity/" + text.replace("#", "") + "/'>" + text + "</a>"));
        }
        // Copies the text after the last match, or the whole input when nothing matched.
        matcherEscape.appendTail(sb);
        return sb.toString();
    }

    /**
     * Cancels any pending load before starting a new one, so only the latest result reaches
     * populateViews.
     */
    public void loadPost(String postId) {
        if (loadPostTask != null) {
            loadPostTask.cancel(true);
        }
        loadPostTask = new LoadPostTask();
        loadPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postId);
    }

    /**
     * Fetches one post by id and parses it into discussion off the UI thread. onPreExecute shows
     * the loading dialog, and onPostExecute dismisses it and acts on the result string.
     */
    public class LoadPostTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // When the device is offline the task returns "no_internet" without sending a request.
            if (AppUtils.isNetworkAvailable(PostDetailActivity.this)) {
                HashMap<String, String> params = new HashMap<>();
                ApiResponse response;
                try {
                    // A GET with an empty parameter map. Transport failures become "false".
                    response = ApiClient.get("/userfeed/" + strings[0] + "/get", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                // The body is checked for the auth-mismatch text before the status code, so that
                // text triggers logout whatever the status.
                if (response.getBody().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }
                if (response.getStatusCode() == 200) {
                    try {
                        parseDiscussion(response.getBody());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "false";
                    }

                    // After a 200 response, a JSON error is logged and produces "false". Otherwise
                    // success depends on discussion being set.
                    if (discussion != null)
                        return "true";
                }
                return "false";
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // When the activity is finishing, the method returns before touching the dialog or the
            // views.
            if (isFinishing())
                return;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            switch (s) {
                case "true":
                    populateViews();
                    break;

                case "false":
                    Toast.makeText(PostDetailActivity.this, app.getLocalizedString(R.string.somethingwentwrong,
                            "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;

                case "no_internet":
                    Toast.makeText(PostDetailActivity.this, app.getLocalizedString(R.string.no_internet_connection2,
                            "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;

                // An auth mismatch logs the user out and closes this screen.
                case "Auth token do not match":
                    cancel(true);
                    AppUtils.logout(PostDetailActivity.this);
                    PostDetailActivity.this.finish();
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An existing dialog is reused, so its message stays whatever its creator set. It
            // cannot be cancelled or dismissed by touch while the request runs.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PostDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(app.getLocalizedString(R.string.loading, "loading"));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Sends a POST to the activities delete endpoint for the given feed id. Only status 200 counts
     * as success.
     */
    public class DeletePostTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            if (AppUtils.isNetworkAvailable(PostDetailActivity.this)) {
                ApiResponse response;
                HashMap<String, String> params = new HashMap<>();
                try {
                    // Parameters are empty. The id in the path alone identifies the post.
                    response = ApiClient.post("/activities/" + strings[0] + "/delete", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                if (response.getBody().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }

                if (response.getStatusCode() == 200) {
                    return "true";
                }
                return "false";
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (isFinishing())
                return;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            switch (s) {
                // Both feed flags are raised before finishing so the Community screens see them
                // when they become visible again.
                case "true":
                    // On a successful delete the screen closes, since the post it shows no longer
                    // exists, and the Community feeds reload on return.
                    CommunityFragment.allFeedUpdated = true;
                    CommunityFragment.groupFeedUpdated = true;
                    PostDetailActivity.this.finish();
                    break;

                case "false":
                    Toast.makeText(PostDetailActivity.this, app.getLocalizedString(R.string.somethingwentwrong,
                            "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;

                case "no_internet":
                    Toast.makeText(PostDetailActivity.this, app.getLocalizedString(R.string.no_internet_connection2,
                            "no_internet_connection2"), Toast.LENGTH_SHORT).show();

                    break;

                case "Auth token do not match":
                    cancel(true);
                    AppUtils.logout(PostDetailActivity.this);
                    PostDetailActivity.this.finish();
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PostDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(app.getLocalizedString(R.string.deleting_post, "deleting_post"));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Sends a POST to the feed's reportabuse endpoint. Unlike delete, success only shows a toast
     * and the screen stays open.
     */
    public class ReportPostTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            if (AppUtils.isNetworkAvailable(PostDetailActivity.this)) {
                ApiResponse response;
                HashMap<String, String> params = new HashMap<>();
                try {
                    response = ApiClient.post("/feeds/" + strings[0] + "/reportabuse", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                if (response.getBody().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }

                // Any status other than 200, once auth passes, is reported as a generic failure.
                if (response.getStatusCode() == 200) {
                    return "true";
                }
                return "false";
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (isFinishing())
                return;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The outcomes match the other tasks except "true", which confirms the report with the
            // localized post_reported text.
            switch (s) {
                case "true":
                    Toast.makeText(PostDetailActivity.this, app.getLocalizedString(R.string.post_reported,
                            "post_reported"), Toast.LENGTH_SHORT).show();
                    break;

                case "false":
                    Toast.makeText(PostDetailActivity.this, app.getLocalizedString(R.string.somethingwentwrong,
                            "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;

                case "no_internet":
                    Toast.makeText(PostDetailActivity.this, app.getLocalizedString(R.string.no_internet_connection2,
                            "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;

                case "Auth token do not match":
                    cancel(true);
                    AppUtils.logout(PostDetailActivity.this);
                    PostDetailActivity.this.finish();
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog message is set only when this task creates the dialog. Otherwise the
            // shown dialog keeps the earlier task's text.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PostDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(app.getLocalizedString(R.string.reporting_post, "reporting_post"));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

}
