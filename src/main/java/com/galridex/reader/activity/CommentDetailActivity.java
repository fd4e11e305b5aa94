package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.home.activities.BaseActivity;
import com.spbmacademy.courses.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import api.client.ApiClient;
import api.client.ApiResponse;
import app.dialogs.CommunityFragment;
import app.dialogs.ReportBlockDialogFragment;
import common.AppUtils;

/**
 * The comments of a discussion post ("comments_data"), read again from the server, and a box to
 * add one. Another member's comment can be reported or its author blocked.
 */
public class CommentDetailActivity extends BaseActivity {

    private DiscussionEntity discussion;
    private LinearLayout commentsList;
    private EditText commentInput;
    private boolean isSample;
    private PostTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_detail);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getApplicationLevel().getLocalizedString(R.string.comments, "comments"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        discussion = (DiscussionEntity) getIntent().getSerializableExtra("comments_data");
        isSample = getIntent().getBooleanExtra("IS_SAMPLE", false);
        commentsList = findViewById(R.id.comments_list);
        commentInput = findViewById(R.id.comment_input);
        ((TextView) findViewById(R.id.txt_question)).setText(Html.fromHtml(discussion.getPostHtml()));
        findViewById(R.id.send_button).setOnClickListener(v -> onSendClicked());
        showComments(discussion.getComments());
        run(new PostTask(null), "userfeed/" + discussion.getFeedId() + "/get");
    }

    private void onSendClicked() {
        String text = commentInput.getText().toString().trim();
        if (isSample) {
            Toast.makeText(this, getApplicationLevel().getLocalizedString(R.string.enroll_in_course_alert, "enroll_in_course_alert"), Toast.LENGTH_SHORT).show();
        } else if (text.isEmpty()) {
            Toast.makeText(this, getApplicationLevel().getLocalizedString(R.string.write_something, "write_something"), Toast.LENGTH_SHORT).show();
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("comment-html-text", text);
            run(new PostTask(params), "feeds/" + discussion.getFeedId() + "/comments");
        }
    }

    /** A newer request drops the one still running, so an older copy of the post does not come back last. */
    private void run(PostTask next, String path) {
        if (task != null)
            task.cancel(true);
        task = next;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    private void showComments(ArrayList<CommentsEntity> comments) {
        commentsList.removeAllViews();
        for (CommentsEntity comment : comments != null ? comments : new ArrayList<CommentsEntity>()) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_comment, commentsList, false);
            ((TextView) row.findViewById(R.id.profile_name)).setText(comment.getName());
            ((TextView) row.findViewById(R.id.timestamp)).setText(comment.getTime());
            ((TextView) row.findViewById(R.id.txt_question)).setText(Html.fromHtml(comment.getCommentHtml()));
            View menu = row.findViewById(R.id.drop_down_icon);
            menu.setVisibility(comment.getUserId().equalsIgnoreCase(getApplicationLevel().getUserId()) ? View.GONE : View.VISIBLE);
            menu.setOnClickListener(v -> showCommentMenu(comment, v));
            commentsList.addView(row);
        }
    }

    private void showCommentMenu(CommentsEntity comment, View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(0, R.id.report_post, 0, getApplicationLevel().getLocalizedString(R.string.report_comment, "report_comment"));
        popup.getMenu().add(0, R.id.block_user, 1, getApplicationLevel().getLocalizedString(R.string.block_user, "block_user"));
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.report_post) {
                startActivity(new Intent(this, ReportBlockActivity.class).putExtra("IS_REPORT_COMMENT", true)
                        .putExtra("COMMENT_ID", comment.getCommentId()).putExtra("FEED_ID", discussion.getFeedId()));
            } else {
                ReportBlockDialogFragment dialog = new ReportBlockDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("userID", comment.getUserId());
                bundle.putString("NAME", comment.getName());
                bundle.putBoolean("IS_BLOCK_USER", true);
                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), "");
            }
            return true;
        });
        popup.show();
    }

    /** Reads the post (params null) or adds a comment to it; either way the post comes back and its comments show. */
    private class PostTask extends AsyncTask<String, Void, String> {
        private final HashMap<String, String> params;

        PostTask(HashMap<String, String> params) {
            this.params = params;
        }

        @Override
        protected String doInBackground(String... path) {
            if (!AppUtils.isNetworkAvailable(CommentDetailActivity.this))
                return "no_internet";
            try {
                ApiResponse response = params == null ? ApiClient.get(path[0], new HashMap<>()) : ApiClient.post(path[0], params);
                return response.getStatusCode() == 200 ? response.getBody() : "false";
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String body) {
            if (isFinishing())
                return;
            try {
                if (!body.equals("false") && !body.equals("no_internet")) {
                    ArrayList<DiscussionEntity> posts = CommunityFragment.parseDiscussions(new JSONObject(body).getJSONArray("data"));
                    if (!posts.isEmpty()) {
                        discussion = posts.get(0);
                        showComments(discussion.getComments());
                    }
                    if (params != null) {
                        commentInput.setText("");
                        CommunityFragment.allFeedUpdated = true;
                        CommunityFragment.groupFeedUpdated = true;
                    }
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(CommentDetailActivity.this, body.equals("no_internet")
                    ? getApplicationLevel().getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2")
                    : getApplicationLevel().getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
        }
    }
}
