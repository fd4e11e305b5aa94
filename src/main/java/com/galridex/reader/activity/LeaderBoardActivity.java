/*
 * Shows a paged leaderboard for one assessment. onCreate reads the course and assessment ids from
 * the intent, along with the current user's name, rank, marks and picture URL, and passes them
 * with the shared entity list to the adapter. loadEntries cancels any running page task and starts
 * a new one on the thread pool. The loading flag, set before that call, decides whether the task
 * restarts at offset 0 or advances skip by one page of 12. Each successful page is appended to the
 * list and the adapter refreshed; a failed later page moves skip back by 12.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.spbmacademy.courses.R;

import app.adapters.LeaderBoardAdapter;

import common.AppUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiClient;
import api.client.ApiResponse;

public class LeaderBoardActivity extends AppCompatActivity {

    private ApplicationLevel applicationLevel;
    private ProgressBar progressBar, footerProgressBar;
    private final ArrayList<LeaderBoardEntity> entities = new ArrayList<>();
    private LeaderBoardAdapter adapter;
    private String assessmentId, courseId;
    private boolean loading = false;
    private LeaderBoardTask leaderBoardTask;
    private int skip = 0;
    DecimalFormat scoreFormat = new DecimalFormat("0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationLevel = ApplicationLevel.getInstance();
        // FLAG_SECURE keeps the window out of screenshots and screen recordings while analytics is
        // enabled.
        if (applicationLevel.isAnalyticsEnabled())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);

        // Reuses a feed layout and hides its empty-state views.
        setContentView(R.layout.activity_trending_feeds);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        applicationLevel=ApplicationLevel.getInstance();
        progressBar = (ProgressBar) findViewById(R.id.discussion_progress_bar);
        footerProgressBar= (ProgressBar) findViewById(R.id.discussion_footer_progress_bar);
        findViewById(R.id.no_data_message).setVisibility(View.GONE);
        findViewById(R.id.empty_list_icon).setVisibility(View.GONE);
        findViewById(R.id.no_content_button).setVisibility(View.GONE);


        RecyclerView trendingRfralList = (RecyclerView) findViewById(R.id.discussion_vertical_list);

        trendingRfralList.setVisibility(View.VISIBLE);
        trendingRfralList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(applicationLevel.getLocalizedString(R.string.leaderboard, "leaderboard"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Intent intent = getIntent();
        courseId = intent.getStringExtra("course_id");
        assessmentId = intent.getStringExtra("assessment_id");
        String marksObtained = intent.getStringExtra("marks");
        String rank = intent.getStringExtra("rank");
        String name = intent.getStringExtra("name");
        String profilePicUrl = intent.getStringExtra("profile_pic_url");

        adapter = new LeaderBoardAdapter(this, entities, name, rank, marksObtained, profilePicUrl);
        trendingRfralList.setAdapter(adapter);
        // A new instance starts with an empty list, so the first load always runs with loading
        // true: offset 0 and the full-screen progress bar.
        if (entities.size() == 0) {
            loading = true;
            loadEntries();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns the offset of the most recently requested page.
     */
    public int getSkip() {
        return skip;
    }

    /**
     * A cancelled AsyncTask never reaches onPostExecute, so only the newest task's page is
     * appended. The cancelled task has already moved skip in its onPreExecute.
     */
    public void loadEntries() {
        if (null != leaderBoardTask)
            leaderBoardTask.cancel(true);
        leaderBoardTask = new LeaderBoardTask();
        leaderBoardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LeaderBoardTask extends AsyncTask<Void, Void, String> {

        private final ArrayList<LeaderBoardEntity> fetched = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The first load sets skip to 0, and each later call with loading false adds 12,
            // giving 12, 24 and so on.
            if (loading) {
                skip = 0;
                progressBar.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
            } else {
                skip += 12;
                progressBar.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected String doInBackground(Void... params) {
            ApiResponse res = new ApiResponse("", AppUtils.defaultStatus);
            Map<String, String> params1 = new HashMap<>();
            // The limit matches the step of 12 used for skip.
            params1.put("limit", "12");
            params1.put("skip", String.valueOf(skip));
            params1.put("assessmentId", assessmentId);
            params1.put("courseId", courseId);
            try {
                res = ApiClient.get("assessments/" + assessmentId + "/org/reports", params1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (res.getStatusCode() == 200) {
                try {
                    JSONObject response = new JSONObject(res.getBody());
                    JSONArray list = response.getJSONArray("data");
                    for (byte i = 0; i < list.length(); i++) {
                        LeaderBoardEntity entity = new LeaderBoardEntity();
                        JSONObject dataObj = list.getJSONObject(i);
                        entity.setName(dataObj.getString("fname"));
                        // Marks are shown with two decimals: 7.5 becomes "7.50" and 7.456 becomes
                        // "7.46".
                        entity.setMarksObtainer(scoreFormat.format(dataObj.getDouble("marksObtained")));
                        entity.setRank(dataObj.getInt("rank"));
                        entity.setProfileImageUrl(ApiClient.BASE_URL + "profile/" + dataObj.getString("userId") + "/thumb");
                        fetched.add(entity);
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    return "false";
                }
                return "true";
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);

            footerProgressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            // A failed later page undoes its advance, for example 24 back to 12. The loading flag
            // and the adapter's loadingMore are cleared on every result.
            if (!loading && !string.equalsIgnoreCase("true"))
                skip -= 12;
            loading = false;
            LeaderBoardAdapter.loadingMore = false;
            if (string.equalsIgnoreCase("true")) {
                // Rows are appended, never replaced, so earlier pages stay in the list.
                entities.addAll(fetched);
                adapter.refresh();
            } else
                Toast.makeText(LeaderBoardActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
        }
    }
}
