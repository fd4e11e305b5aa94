package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CourseTocActivity2;
import com.spbmacademy.courses.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import api.client.ApiClient;
import api.client.ApiResponse;

/**
 * The items the user bookmarked in courses (GET bookmarks/get: title and course of each); one
 * opens its course's table of contents.
 */
public class BookmarksActivity extends AppCompatActivity {

    private final List<JSONObject> bookmarks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationLevel app = ApplicationLevel.getInstance();
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(app.getLocalizedString(R.string.bookmarks, "bookmarks"));
        ListView list = new ListView(this);
        TextView empty = new TextView(this);
        empty.setText(app.getLocalizedString(R.string.no_bookmarks, "no_bookmarks"));
        setContentView(list);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= bookmarks.size())
                return;
            JSONObject bookmark = bookmarks.get(position);
            startActivity(new Intent(this, CourseTocActivity2.class)
                    .putExtra("COURSE_ID", bookmark.optString("courseId"))
                    .putExtra("TITLE", bookmark.optString("courseTitle")));
        });
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    ApiResponse response = ApiClient.get("bookmarks/get", new HashMap<>());
                    return response.getStatusCode() == 200 ? response.getBody() : null;
                } catch (IOException | IllegalStateException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String body) {
                List<String> titles = new ArrayList<>();
                try {
                    JSONArray data = new JSONObject(body == null ? "{\"data\":[]}" : body).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        bookmarks.add(data.getJSONObject(i));
                        titles.add(data.getJSONObject(i).optString("title") + "\n" + data.getJSONObject(i).optString("courseTitle"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (titles.isEmpty())
                    titles.add(empty.getText().toString());
                list.setAdapter(new ArrayAdapter<>(BookmarksActivity.this, android.R.layout.simple_list_item_1, titles));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
