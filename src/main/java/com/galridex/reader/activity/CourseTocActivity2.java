package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;
import com.galridex.reader.utility.CourseDecryptManager;
import com.spbmacademy.courses.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiClient;
import api.client.ApiResponse;
import app.adapters.CourseTocAdapter;
import app.adapters.CourseTocAdapter2;
import app.common.AssessmentStartTask;
import app.common.DownloadUtils;
import app.common.SessionUtility;

/**
 * A course's table of contents (CourseTocAdapter2): the COURSE_TOC_ITEMS given, else
 * GET courses/{COURSE_ID}/toc. Sections expand to their items; an item opens its screen, and a
 * downloadable one downloads through DownloadService, whose progress broadcasts redraw its row.
 * A sample course (IS_SAMPLE, with its SAMPLE_SECTIONS) lists in CourseTocAdapter, whose sample
 * items open their own screens.
 */
public class CourseTocActivity2 extends AppCompatActivity implements CourseTocAdapter2.CourseTocListener {

    /** Set when something changed the course (a live class ended); the list reloads on resume. */
    public static boolean shouldRefresh = false;

    private ApplicationLevel applicationLevel;
    private SessionUtility prefs;
    private String courseId;
    private TocTask tocTask;
    private RecyclerView list;
    private CourseTocAdapter2 adapter;
    private List<CourseTocParent> tocItems = new ArrayList<>();
    private ProgressDialog progressDialog;

    /** The download service's progress of this course's items (PUBLISH_DOWNLOAD_PROGRESS). */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null && courseId.equals(intent.getStringExtra("COURSE_ID")))
                adapter.setDownloadStatus(intent.getStringExtra("ITEM_ID"), intent.getStringExtra("STATUS"), intent.getIntExtra("PROGRESS", 0));
        }
    };

    /** The player's next / previous (OPEN_COURSE_ITEM): the item after or before CURRENT_ITEM_ID opens; a completed one (ENABLE_NEXT_ITEM) shows on return. */
    private final BroadcastReceiver courseItemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<CourseTocItem> items = new ArrayList<>();
            for (CourseTocParent parent : tocItems)
                items.addAll(parent.getChildList());
            int current = -1;
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).getId().equalsIgnoreCase(intent.getStringExtra("CURRENT_ITEM_ID")))
                    current = i;
            int open = current + ("prev".equals(intent.getStringExtra("ACTION")) ? -1 : 1);
            if (intent.getBooleanExtra("ENABLE_NEXT_ITEM", false))
                shouldRefresh = true;
            if (current >= 0 && open >= 0 && open < items.size())
                openItem(items.get(open), open == items.size() - 1 ? "last" : "");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationLevel = ApplicationLevel.getInstance();
        prefs = SessionUtility.getInstance(this);
        setContentView(R.layout.activity_course_toc2);
        courseId = getIntent().getStringExtra("COURSE_ID");

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getIntent().getStringExtra("TITLE"));

        list = findViewById(R.id.course_toc_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter("PUBLISH_DOWNLOAD_PROGRESS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(courseItemReceiver, new IntentFilter("OPEN_COURSE_ITEM"));

        String tocItems = getIntent().getStringExtra("COURSE_TOC_ITEMS");
        if (tocItems != null) {
            showItems(tocItems);
        } else {
            loadToc();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldRefresh) {
            shouldRefresh = false;
            loadToc();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(courseItemReceiver);
        if (tocTask != null)
            tocTask.cancel(true);
        hideProgress();
    }

    private void loadToc() {
        if (courseId == null)
            return;
        findViewById(R.id.course_toc_progress).setVisibility(View.VISIBLE);
        tocTask = new TocTask();
        tocTask.execute(courseId);
    }

    /** Entries with "items" are sections; each entry's download state is the one stored on this device. */
    private void showItems(String json) {
        List<CourseTocParent> parents = new ArrayList<>();
        try {
            JSONArray toc = json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json).getJSONArray("items");
            for (int i = 0; i < toc.length(); i++) {
                JSONObject entry = toc.getJSONObject(i);
                CourseTocParent parent = new CourseTocParent(withDownloadState(CourseTocItem.fromJson(entry)));
                JSONArray items = entry.optJSONArray("items");
                for (int j = 0; items != null && j < items.length(); j++)
                    parent.getChildList().add(withDownloadState(CourseTocItem.fromJson(items.getJSONObject(j))));
                parents.add(parent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tocItems = parents;
        // A sample course (or a visitor's preview) and the navigable hosts below take the first
        // list; an enrolled course takes the downloadable one.
        boolean sample = getIntent().getBooleanExtra("IS_SAMPLE", false);
        boolean navigable = this instanceof CourseLandingPageActivity || this instanceof CourseModulesDetailActivity;
        if (sample || navigable) {
            list.setAdapter(new CourseTocAdapter(this, courseId, parents, !prefs.isLoggedIn(), sample, getIntent().getStringExtra("SAMPLE_SECTIONS"), navigable));
        } else {
            adapter = new CourseTocAdapter2(this, courseId, parents, this, getIntent().getBooleanExtra("IS_ITEM_DOWNLOADABLE", true));
            list.setAdapter(adapter);
        }
        TextView message = findViewById(R.id.course_toc_message);
        message.setText(applicationLevel.getLocalizedString(R.string.no_course_items, "no_course_items"));
        message.setVisibility(parents.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private CourseTocItem withDownloadState(CourseTocItem item) {
        String status = DownloadUtils.getDownloadStatus(prefs, courseId, item.getId());
        item.setDownloadStatus(status.equals("FAILED") ? "NONE" : status);
        return item;
    }

    /** Opens the entry (a section or an item) with this id. */
    public void openTocItem(String itemId) {
        for (CourseTocParent parent : tocItems) {
            if (parent.getItem().getId().equals(itemId))
                openItem(parent.getItem(), "");
            for (CourseTocItem item : parent.getChildList())
                if (item.getId().equals(itemId))
                    openItem(item, "");
        }
    }

    // CourseTocListener

    /** A downloaded PDF or media item opens from the device; others open in the player or on the course's web page. */
    @Override
    public void openItem(CourseTocItem item, String position) {
        if (item.getType().equals("assessment") || item.getType().equals("livetest")) {
            new AssessmentStartTask(this, item.getTitle(), item.getId(), false, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
        Intent intent;
        boolean downloaded = item.getDownloadStatus().equals("DOWNLOADED");
        CourseDecryptManager course = CourseDecryptManager.getInstance(courseId, DownloadUtils.getDownloadDirectory(this)
                + File.separator + applicationLevel.getUserId() + File.separator + courseId);
        if (item.getType().equals("pdf") && downloaded) {
            intent = new Intent(this, CoursePdfPlayerActivity.class);
            intent.putExtra("PATH", course.getPdfPath(item.getId()));
            try {
                intent.putExtra("PASS", new JSONObject(course.getPdfInfo(item.getId())).optString("p"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (item.getType().equals("video") || item.getType().equals("audio")) {
            intent = new Intent(this, ExoPlayerActivity.class).setAction("com.google.android.exoplayer.demo.action.VIEW");
            Uri file = downloaded ? (item.getType().equals("video") ? course.getVideoUri(item.getId()) : course.getAudioUri(item.getId())) : null;
            // a video in qualities streams the first; VIDEO_FILES lets the player switch
            String url = ApiClient.BASE_URL + "courses/" + courseId + "/" + item.getType() + "s/" + item.getId() + "/stream?userId="
                    + applicationLevel.getUserId() + "&authToken=" + applicationLevel.getSessionId();
            String quality = null;
            try {
                JSONObject files = new JSONObject(item.getVideoFiles() == null ? "{}" : item.getVideoFiles());
                if (files.keys().hasNext()) {
                    quality = files.keys().next();
                    url = files.getString(quality);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.setData(file != null ? file : Uri.parse(url));
            intent.putExtra("IS_ITEM_DOWNLOADED", file != null);
            intent.putExtra("IS_AUDIO", item.getType().equals("audio"));
            intent.putExtra("COURSE_TYPE", getIntent().getStringExtra("COURSE_TYPE"));
            intent.putExtra("IS_SAMPLE", getIntent().getBooleanExtra("IS_SAMPLE", false));
            intent.putExtra("IS_DOWNLOADED", getIntent().getBooleanExtra("IS_DOWNLOADED", false));
            intent.putExtra("IS_ITEM_DOWNLOADABLE", item.isShowDownloadIcon());
            intent.putExtra("FORCE_VIDEO_COMPLETION", item.isForceCompletion());
            intent.putExtra("VIDEO_DURATION", item.getDuration());
            if (item.getCaptions() != null)
                intent.putExtra("CAPTIONS", item.getCaptions());
            if (quality != null) {
                intent.putExtra("VIDEO_FILES", item.getVideoFiles());
                intent.putExtra("KEY", quality);
            }
        } else {
            intent = new Intent(this, WebviewActivity.class);
            intent.putExtra("URL", "https://" + applicationLevel.getOrgDomainName() + "/s/courses/" + courseId + "/items/" + item.getId());
        }
        intent.putExtra("TITLE", item.getTitle());
        intent.putExtra("ITEM_TITLE", item.getTitle());
        intent.putExtra("ITEM_ID", item.getId());
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("INDEX", position);
        intent.putExtra("IS_COMPLETED", item.isCompleted());
        startActivity(intent);
    }

    /** The qualities the server offers (variant name → size); the one picked downloads. */
    @Override
    public void showQualityPicker(String itemId, String itemTitle, String itemType, String variantsJson) {
        List<String> qualities = new ArrayList<>();
        try {
            for (Iterator<String> keys = new JSONObject(variantsJson).keys(); keys.hasNext(); )
                qualities.add(keys.next());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(this)
                .setTitle(applicationLevel.getLocalizedString(R.string.select_quality, "select_quality"))
                .setItems(qualities.toArray(new String[0]), (dialog, which) ->
                        adapter.startDownloadService(itemId, itemTitle, itemType, "", qualities.get(which)))
                .setOnCancelListener(dialog -> adapter.setDownloadStatus(itemId, "NONE", 0))
                .show();
    }

    @Override
    public void showProgress(String message) {
        progressDialog = ProgressDialog.show(this, null, message, true, false);
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void requestStoragePermission(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    @Override
    public boolean isDiscussionEnabled() {
        return getIntent().getBooleanExtra("ALLOW_DISCUSSION", false);
    }

    /** An item that finished downloading opens by itself only while this screen is in front. */
    @Override
    public boolean shouldAutoOpen(String itemId) {
        return hasWindowFocus();
    }

    private class TocTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                ApiResponse response = ApiClient.get("courses/" + params[0] + "/toc", new HashMap<>());
                if (response.getStatusCode() == 200)
                    return response.getBody();
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            return "[]";
        }

        @Override
        protected void onPostExecute(String body) {
            findViewById(R.id.course_toc_progress).setVisibility(View.GONE);
            showItems(body);
        }
    }
}
