package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.home.activities.BaseActivity;
import com.spbmacademy.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import api.client.ApiClient;
import app.dialogs.CommunityFragment;
import common.AppUtils;

/**
 * Writes a new discussion post: in a course (IS_FROM_COURSE, COURSE_ID, ITEM_ID), as a tutor
 * (IS_COURSE) or into one of the member's groups ("groups_data", whose first entry is "All").
 */
public class StartDiscussionActivity extends BaseActivity {

    private final ArrayList<GroupEntity> groups = new ArrayList<>();
    private EditText postInput;
    private Spinner groupSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_discussion);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getApplicationLevel().getLocalizedString(R.string.community, "community"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        postInput = findViewById(R.id.post_input);
        groupSpinner = findViewById(R.id.group_spinner);
        ArrayList<GroupEntity> given = (ArrayList<GroupEntity>) getIntent().getSerializableExtra("groups_data");
        if (given != null && !getIntent().getBooleanExtra("IS_FROM_COURSE", false))
            for (GroupEntity group : given)
                if (!group.getGroupName().trim().equalsIgnoreCase("All"))
                    groups.add(group);
        ArrayList<String> names = new ArrayList<>();
        for (GroupEntity group : groups)
            names.add(group.getGroupName());
        groupSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        groupSpinner.setVisibility(groups.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.post_button).setOnClickListener(v -> onPostClicked());
    }

    private void onPostClicked() {
        String text = postInput.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(this, getApplicationLevel().getLocalizedString(R.string.write_something, "write_something"), Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("post-html-text", text);
        if (getIntent().getBooleanExtra("IS_FROM_COURSE", false)) {
            params.put("courseId", getIntent().getStringExtra("COURSE_ID"));
            params.put("itemId", getIntent().getStringExtra("ITEM_ID"));
        } else if (!groups.isEmpty()) {
            params.put("groupId", groups.get(groupSpinner.getSelectedItemPosition()).getGroupId());
        }
        new AddPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    private class AddPostTask extends AsyncTask<HashMap<String, String>, Void, String> {
        @SafeVarargs
        @Override
        protected final String doInBackground(HashMap<String, String>... params) {
            if (!AppUtils.isNetworkAvailable(StartDiscussionActivity.this))
                return "no_internet";
            try {
                return ApiClient.post("userfeed/add", params[0]).getStatusCode() == 200 ? "true" : "false";
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("true")) {
                CommunityFragment.allFeedUpdated = true;
                CommunityFragment.groupFeedUpdated = true;
                finish();
            } else {
                Toast.makeText(StartDiscussionActivity.this, result.equals("no_internet")
                        ? getApplicationLevel().getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2")
                        : getApplicationLevel().getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
