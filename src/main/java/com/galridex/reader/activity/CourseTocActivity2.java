package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiClient;
import api.client.ApiResponse;

/**
 * Lists the course's table of contents: the COURSE_TOC_ITEMS given (sample preview), else the
 * list from GET courses/{COURSE_ID}/toc. Entries are objects with "title" and, for a section, its
 * "items", shown indented under it.
 */
public class CourseTocActivity2 extends AppCompatActivity {

    /** Set when something changed the course (a live class ended); the list reloads on resume. */
    public static boolean shouldRefresh = false;

    private ApplicationLevel applicationLevel;
    private ArrayAdapter<String> adapter;
    private String courseId;
    private TocTask tocTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationLevel = ApplicationLevel.getInstance();
        setContentView(R.layout.activity_course_toc2);
        courseId = getIntent().getStringExtra("COURSE_ID");

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getIntent().getStringExtra("TITLE"));

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) findViewById(R.id.course_toc_list)).setAdapter(adapter);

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
        if (tocTask != null)
            tocTask.cancel(true);
    }

    private void loadToc() {
        if (courseId == null)
            return;
        findViewById(R.id.course_toc_progress).setVisibility(View.VISIBLE);
        tocTask = new TocTask();
        tocTask.execute(courseId);
    }

    private void showItems(String json) {
        List<String> titles = new ArrayList<>();
        try {
            Object toc = json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json).getJSONArray("items");
            addTitles((JSONArray) toc, "", titles);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.clear();
        adapter.addAll(titles);
        TextView message = findViewById(R.id.course_toc_message);
        message.setText(applicationLevel.getLocalizedString(R.string.no_course_items, "no_course_items"));
        message.setVisibility(titles.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void addTitles(JSONArray items, String indent, List<String> titles) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                titles.add(indent + items.getString(i));
                continue;
            }
            titles.add(indent + item.optString("title"));
            JSONArray children = item.optJSONArray("items");
            if (children != null)
                addTitles(children, indent + "    ", titles);
        }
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
