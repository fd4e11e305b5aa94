/*
 * Shows the user's wishlist page by page and opens a course detail screen when a book is tapped.
 * onCreate connects a RecyclerView and BookAdapter, reads the country and currency from
 * SessionUtility, and starts the first load. setLoading cancels the previous LoadWishListTask and
 * starts a new one. The task moves skipCount in onPreExecute, fetches a page of 12 with
 * wishlist/get, and hands the page to adapter.updateBooks. The static refreshNeeded flag lets
 * onResume reload from the first page.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.spbmacademy.courses.R;

import app.adapters.BookAdapter;

import app.common.SessionUtility;
import common.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiClient;
import api.client.ApiResponse;

public class MyWishListActivity extends AppCompatActivity implements BookAdapter.BookActionListener {
    /**
     * Static, so it is shared by every instance; onResume reloads from page one when it is set,
     * and onCreate clears it because onCreate already starts a load.
     */
    public static boolean refreshNeeded = false;
    private final ArrayList<BookEntity> books = new ArrayList<>();
    /**
     * setLoading reads this task's status and its "more" field to undo an unfinished next-page
     * offset.
     */
    public MyWishListActivity.LoadWishListTask loadTask;
    private BookAdapter adapter;
    /**
     * Stays null unless a country is stored in SessionUtility; it is then sent as the "country"
     * parameter and passed to parseCourse.
     */
    private String countryCode;
    private int skipCount = 0;
    private LinearLayoutCompat emptyLayout;
    private AppCompatTextView errorMessageView;
    private ShimmerFrameLayout shimmerLayout;

    private ProgressBar progressBar;
    private boolean loadingMore = false;
    private SessionUtility prefs;
    private ApplicationLevel appLevel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        appLevel = ApplicationLevel.getInstance();
        if (appLevel.isOfflineMode()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_purchase_history);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        shimmerLayout = findViewById(R.id.shimmer_layout_vertical);
        progressBar = findViewById(R.id.footer_progress_bar);

        emptyLayout = findViewById(R.id.ll_empty);
        TextView titleView = findViewById(R.id.txt_title);
        errorMessageView = emptyLayout.findViewById(R.id.txt_error_message);

        AppCompatImageView backButton = findViewById(R.id.back);

        progressBar = findViewById(R.id.footer_progress_bar);
        titleView.setText(appLevel.getLocalizedString(R.string.wishlist, "wishlist"));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        prefs = SessionUtility.getInstance(this);
        if (prefs.isCountrySet()) {
            countryCode = prefs.getCountry();
        }

        // currency symbol
        String currencyCode = prefs.getCurrencyCode();
        // Uses the session currency code when it is non-empty, otherwise the currency_symbol
        // resource.
        String currencySymbol = currencyCode.isEmpty()
                ? getResources().getString(R.string.currency_symbol)
                : currencyCode;
        adapter = new BookAdapter(this, books, currencySymbol, false, this);
        recyclerView.setAdapter(adapter);

        if (books.size() == 0) {
            if (refreshNeeded)
                refreshNeeded = false;
            setLoading(false);
        }

        backButton.setOnClickListener(MyWishListActivity.this::onBackClicked);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBookClicked(BookEntity bookEntity) {
        Intent in = AppUtils.getCourseDetailIntent(this);
        in.putExtra("COURSE_WEB_URL", bookEntity.getWebUrlId());
        in.putExtra("ITEM_TYPE", bookEntity.getProductType());
        startActivity(in);
    }

    @Override
    public int getPageSize() {
        return skipCount;
    }

    @Override
    public void setLoading(boolean loadingMore) {
        this.loadingMore = loadingMore;
        if (loadTask != null) {
            // A next-page task that has not finished has already added 12 to the offset, so the
            // offset is lowered before cancelling; for example, 24 becomes 12, and a new next-page
            // load asks for 24 again.
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED && loadTask.more) {
                skipCount -= 12;
            }
            loadTask.cancel(true);
        }
        loadTask = new MyWishListActivity.LoadWishListTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshNeeded) {
            refreshNeeded = false;
            // The offset and list are reset before the load, and setLoading(false) resets the
            // offset again in onPreExecute.
            skipCount = 0;
            books.clear();
            setLoading(false);
        }
    }

    public class LoadWishListTask extends AsyncTask<Void, String, ArrayList<BookEntity>> {
        private boolean more, failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Copies loadingMore at start because onPostExecute clears the field, and setLoading
            // reads this copy from the outside.
            more = loadingMore;
            emptyLayout.setVisibility(View.GONE);
            errorMessageView.setVisibility(View.GONE);

            if (loadingMore) {
                // The offset advances before doInBackground reads it; from 0 it becomes 12 for the
                // second page.
                skipCount += 12;
                shimmerLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                skipCount = 0;
                shimmerLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected ArrayList<BookEntity> doInBackground(Void... voids) {
            ApiResponse apiResponse = new ApiResponse("", AppUtils.defaultMessage);
            Map<String, String> urlParams = new HashMap<String, String>();
            urlParams.put("limit", "12");
            urlParams.put("skip", skipCount + "");

            if (countryCode != null) {
                urlParams.put("country", countryCode);
            }
            try {
                apiResponse = ApiClient.getEnsuringLogin("wishlist/get", urlParams, true);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            ArrayList<BookEntity> wishList = new ArrayList<>();
            // Only the HTTP status sets failed; a JSON error leaves it false and returns the items
            // parsed before the error.
            failed = apiResponse.getStatusCode() != 200;
            if (!failed) {
                JSONObject body;
                try {
                    body = new JSONObject(apiResponse.getBody());
                    JSONArray data = body.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.getJSONObject(i);
                        // Each entry is turned into a BookEntity by AppUtils.parseCourse with the
                        // stored country and language.
                        wishList.add(AppUtils.parseCourse(prefs, object, countryCode, prefs.getLanguage()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return wishList;
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> wishList) {
            progressBar.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.GONE);
            loadingMore = false;
            if (wishList != null) {
                // A failed next page rolls the offset back and leaves the list alone; any other
                // result is handed to updateBooks, including an empty list after a failed first
                // load.
                if (more && failed) {
                    skipCount -= 12;
                } else {
                    adapter.updateBooks(wishList);
                }

                // The empty message is shown only when the adapter holds no items after this
                // update.
                if (adapter.getItemCount() == 0) {
                    errorMessageView.setText(appLevel.getLocalizedString(R.string.no_data_my_wishlist, "no_data_my_wishlist"));
                    errorMessageView.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }

            } else {
                String message = appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong");
                Toast.makeText(MyWishListActivity.this, message, Toast.LENGTH_LONG).show();
            }

            // The static BookAdapter flag is cleared after every load.
            if (BookAdapter.refreshNeeded) {
                BookAdapter.refreshNeeded = false;
            }
        }
    }
}
