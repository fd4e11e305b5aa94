package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.spbmacademy.courses.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import api.client.ApiClient;
import api.client.ApiResponse;
import app.adapters.StoreListAdapter;
import app.common.SessionUtility;
import common.AppUtils;

/**
 * The items of the last level of a store category (no sub-categories left): the first page comes
 * with the intent (HOME_ITEMS_JSON), later pages of 12 from subFilters with the same query.
 */
public class StoreEndLevelItemListActivity extends AppCompatActivity {
    /** Offset of the last page asked for. */
    public static int startIndex = 0;
    public String listType = "";
    public LoadItemsTask loadTask;
    private String queryData, level, sortBy, sortDir;
    private StoreListAdapter adapter;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_items_grid_view);
        listType = getIntent().getStringExtra("ITEMS_TYPE");
        queryData = getIntent().getStringExtra("QUERY_DATA");
        level = "" + getIntent().getIntExtra("ITEM_LEVEL", 1);
        sortBy = getIntent().getStringExtra("SORT_BY");
        sortDir = getIntent().getStringExtra("SORT_DIR");
        setTitle(getIntent().getStringExtra("ITEMS_TITLE"));
        startIndex = 0;
        StoreListAdapter.loadingMore = false;
        progress = findViewById(R.id.store_footer_progress_bar);
        RecyclerView list = findViewById(R.id.store_items_list);
        list.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.store_columns_count_list)));
        adapter = new StoreListAdapter(this, new ArrayList<>(), listType);
        list.setAdapter(adapter);
        try {
            ArrayList<BookEntity> items = parse(new JSONObject(getIntent().getStringExtra("HOME_ITEMS_JSON")));
            adapter.addItems(items);
            if (items.isEmpty()) {
                TextView empty = findViewById(R.id.no_data_text);
                empty.setText(ApplicationLevel.getInstance().getLocalizedString(R.string.no_data_found, "no_data_found"));
                empty.setVisibility(View.VISIBLE);
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    private ArrayList<BookEntity> parse(JSONObject body) throws JSONException {
        SessionUtility session = SessionUtility.getInstance(this);
        JSONArray data = body.getJSONObject("sub-home").getJSONArray("data");
        ArrayList<BookEntity> items = new ArrayList<>();
        for (int i = 0; i < data.length(); i++)
            items.add(listType.equalsIgnoreCase("courses")
                    ? AppUtils.parseCourse(session, data.getJSONObject(i), session.getCountry(), session.getLanguage())
                    : AppUtils.parseBook(data.getJSONObject(i), listType, session.getCountry()));
        return items;
    }

    /** The next page (next = true) of the list. */
    public class LoadItemsTask extends AsyncTask<String, Void, ArrayList<BookEntity>> {
        private final boolean next;

        public LoadItemsTask(boolean next) {
            this.next = next;
            loadTask = this;
        }

        @Override
        protected void onPreExecute() {
            if (next)
                startIndex += 12;
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<BookEntity> doInBackground(String... args) {
            Map<String, String> params = new HashMap<>();
            params.put("type", listType);
            params.put("queryData", queryData);
            params.put("limit", "12");
            params.put("skip", "" + startIndex);
            params.put("categoryLevel", level);
            params.put("isVerticalFilters", "false");
            params.put("apiVersion", "6");
            if (sortBy != null && !sortBy.isEmpty()) {
                params.put("sortBy", sortBy);
                params.put("sortDir", sortDir);
            }
            try {
                ApiResponse response = ApiClient.get("bs/organizations/" + ApplicationLevel.getInstance().getOrganisationId() + "/subFilters/v3", params);
                if (response != null && response.getStatusCode() == 200)
                    return parse(new JSONObject(response.getBody()));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> items) {
            progress.setVisibility(View.GONE);
            if (items == null) {
                if (next)
                    startIndex -= 12;
                items = new ArrayList<>();
            }
            adapter.addItems(items);
            StoreListAdapter.loadingMore = false;
        }
    }
}
