package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import api.client.ApiClient;
import api.client.ApiResponse;

/**
 * A course item as the server gives it (GET courses/{COURSE_ID}/{ITEM_TYPE}s/{ITEM_ID}/get): its
 * title and its text, an assignment's instructions. The file and preview screens show their items
 * the same way.
 */
public class CourseAssignmentActivity extends AppCompatActivity {

    protected LinearLayout layout;
    private TextView titleView;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        titleView = new TextView(this);
        titleView.setTextSize(20);
        textView = new TextView(this);
        layout.addView(titleView);
        layout.addView(textView);
        setContentView(layout);
        String title = getIntent().hasExtra("TITLE") ? getIntent().getStringExtra("TITLE") : getIntent().getStringExtra("ITEM_TITLE");
        setTitle(title);
        titleView.setText(title);
        new ItemTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIntent().getStringExtra("COURSE_ID"), itemType(), itemId());
    }

    protected String itemType() {
        return getIntent().getStringExtra("ITEM_TYPE");
    }

    protected String itemId() {
        return getIntent().getStringExtra("ITEM_ID");
    }

    /** The item's resource ("galridex:title", "galridex:text", ...) came. */
    protected void showItem(JSONObject item) {
        titleView.setText(item.optString("galridex:title"));
        textView.setText(item.optString("galridex:text"));
    }

    private class ItemTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                ApiResponse response = ApiClient.get("courses/" + params[0] + "/" + params[1] + "s/" + params[2] + "/get", new HashMap<>());
                if (response.getStatusCode() == 200)
                    return new JSONObject(response.getBody()).getJSONObject("galridex:resource");
            } catch (IOException | IllegalStateException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject item) {
            if (item != null)
                showItem(item);
            else
                Toast.makeText(CourseAssignmentActivity.this, ApplicationLevel.getInstance().getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
        }
    }
}
