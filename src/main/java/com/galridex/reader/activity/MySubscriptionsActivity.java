/*
 * Shows the signed-in user's subscriptions page by page and lets them cancel a subscription or
 * revoke a pending cancellation. onCreate connects a RecyclerView and SubscriptionAdapter to the
 * shared subscriptions list and starts the first load through setLoading(false). setLoading
 * cancels any running LoadSubscriptionsTask and starts a new one. That task moves skipCount in
 * onPreExecute, fetches and parses one page of 12 in the background, then appends the page and
 * shows the empty, offline or error state in onPostExecute. Adapter actions run
 * SubscriptionActionTask, which on success clears the list and reloads from the first page.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.SubscriptionEntity;
import com.galridex.reader.home.activities.HomeActivity;
import com.spbmacademy.courses.R;

import app.adapters.SubscriptionAdapter;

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

public class MySubscriptionsActivity extends AppCompatActivity implements SubscriptionAdapter.SubscriptionListener {

    /**
     * The same list instance is handed to the adapter, so it is only cleared or appended on the
     * main thread (onPreExecute and onPostExecute), followed by a notify call.
     */
    private final ArrayList<SubscriptionEntity> subscriptions = new ArrayList<>();
    private SubscriptionAdapter adapter;
    /**
     * Offset of the page being requested, moved in steps of 12 to match the "limit" parameter: 0
     * for the first page, 12 for the second, 24 for the third.
     */
    private int skipCount = 0;
    /**
     * Tells the next LoadSubscriptionsTask whether to fetch the following page or reload from
     * scratch; onPostExecute resets it to false.
     */
    private boolean loadingMore = false;
    private ProgressBar footerProgressBar;
    /**
     * Holds only the latest load task so that setLoading can cancel it before starting another.
     */
    private LoadSubscriptionsTask loadTask;
    private LinearLayoutCompat emptyLayout;
    private AppCompatTextView titleView;
    private ShimmerFrameLayout shimmerLayout;
    private AppCompatTextView errorMessageView;
    private ApplicationLevel appLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLevel = ApplicationLevel.getInstance();
        // In offline mode FLAG_SECURE is set before the layout is inflated, which blocks
        // screenshots and showing the window on non-secure displays.
        if (appLevel.isOfflineMode()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_purchase_history);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        shimmerLayout = findViewById(R.id.shimmer_layout_vertical);
        footerProgressBar = findViewById(R.id.footer_progress_bar);

        emptyLayout = findViewById(R.id.ll_empty);
        titleView = findViewById(R.id.txt_title);
        errorMessageView = emptyLayout.findViewById(R.id.txt_error_message);

        AppCompatImageView backButton = findViewById(R.id.back);

        // currency symbol
        if (SessionUtility.getInstance(this).getCurrencyCode().isEmpty()) {
            getResources().getString(R.string.currency_symbol);
        }

        titleView.setText(appLevel.getLocalizedString(R.string.subscriptions, "subscriptions"));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new SubscriptionAdapter(this, this, subscriptions);
        recyclerView.setAdapter(adapter);

        // The list is created empty with the instance and nothing fills it before this point, so
        // onCreate starts the first page here.
        if (subscriptions.size() == 0) {
            setLoading(false);
        }

        backButton.setOnClickListener(MySubscriptionsActivity.this::onBackClicked);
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
    public void onSubscriptionAction(SubscriptionEntity subscriptionEntity, String action) {
        // The memV1 flag only decides which localized confirmation text the task shows.
        SubscriptionActionTask subscriptionActionTask = new SubscriptionActionTask(subscriptionEntity.isMemv1());
        // The task receives the id as args[0] and the action code as args[1]; it runs on the
        // thread pool, so it can overlap a running load task.
        subscriptionActionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, subscriptionEntity.getSubscriptionId(), action);
    }

    @Override
    public int getPageSize() {
        return skipCount;
    }

    @Override
    public void setLoading(boolean loadingMore) {
        // The flag must be stored before executeOnExecutor, because onPreExecute runs
        // synchronously inside that call and reads it to choose between next page and full reload.
        this.loadingMore = loadingMore;
        if (loadTask != null) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a superseded
            // load never adds its items to the list.
            loadTask.cancel(true);
        }
        loadTask = new LoadSubscriptionsTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBackPressed() {
        // When AppUtils.shouldOpenHome agrees, HomeActivity is started on the tab from getHomeTab
        // before this screen finishes through super.onBackPressed.
        if (AppUtils.shouldOpenHome(this)) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("GO_TO_TAB", AppUtils.getHomeTab(this));
            startActivity(intent);
        }
        super.onBackPressed();
    }

    public class SubscriptionActionTask extends AsyncTask<String, Void, String> {
        /**
         * Set in doInBackground to match the chosen action and read in onPostExecute for the
         * success toast.
         */
        String message = "";
        boolean isMembership;

        SubscriptionActionTask(boolean isMembership) {
            this.isMembership = isMembership;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... args) {
            ApiResponse apiResponse = new ApiResponse("", AppUtils.defaultMessage);
            Map<String, String> urlParams = new HashMap<String, String>();
            urlParams.put("id", args[0]);
            String api = "";

            // Action "0" calls subscription/remove and "2" calls subscription/revoke; any other
            // code returns "false" without a request, which shows the generic error toast.
            if (args[1].equalsIgnoreCase("0")) {
                api = "subscription/remove";
                message = isMembership
                        ? appLevel.getLocalizedString(R.string.membership_will_be_canceled_on_next_billing_date, "membership_will_be_canceled_on_next_billing_date")
                        : appLevel.getLocalizedString(R.string.subscription_will_be_canceled_on_next_billing_date, "subscription_will_be_canceled_on_next_billing_date");
            } else if (args[1].equalsIgnoreCase("2")) {
                api = "subscription/revoke";
                message = isMembership
                        ? appLevel.getLocalizedString(R.string.successfully_revoked_cancellation, "successfully_revoked_cancellation")
                        : appLevel.getLocalizedString(R.string.subscription_revoked, "subscription_revoked");
            } else {
                return "false";
            }
            try {
                // If the call throws, apiResponse keeps the default built above and the status
                // check below decides the result.
                apiResponse = ApiClient.get(api, urlParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            // Only HTTP 200 counts as success; the response body is not read.
            if (apiResponse.getStatusCode() == 200) {
                return "true";
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            shimmerLayout.setVisibility(View.GONE);
            if (result.equals("true")) {
                Toast.makeText(MySubscriptionsActivity.this, message, Toast.LENGTH_LONG).show();
                // After a successful action the offset and the adapter are reset and page one is
                // reloaded, so the list shows the updated status.
                skipCount = 0;
                adapter.clearItems();
                setLoading(false);
            } else {
                Toast.makeText(MySubscriptionsActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
        }

    }

    public class LoadSubscriptionsTask extends AsyncTask<Void, String, String> {
        private final ArrayList<SubscriptionEntity> loadedItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            errorMessageView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);

            if (loadingMore) {
                // The offset advances before doInBackground reads it; for example, from 0 to 12,
                // so the second page is requested with skip=12.
                skipCount += 12;
                shimmerLayout.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
            } else {
                // A full reload empties the shared list before fetching, so page one replaces all
                // earlier rows.
                subscriptions.clear();
                skipCount = 0;
                shimmerLayout.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Without a network no request is made and onPostExecute shows the offline message
            // instead of a toast.
            if (!AppUtils.isNetworkAvailable(MySubscriptionsActivity.this)) {
                return "no_internet";
            }

            ApiResponse apiResponse = new ApiResponse("", AppUtils.defaultMessage);
            Map<String, String> urlParams = new HashMap<String, String>();
            urlParams.put("limit", "12");
            // Read on the background thread after onPreExecute has already updated it for this
            // page.
            urlParams.put("skip", skipCount + "");
            JSONObject queryObj = new JSONObject();
            // The "queries" parameter is always an empty JSON object.
            urlParams.put("queries", queryObj.toString());
            try {
                apiResponse = ApiClient.get("user/courses/subscriptions/get", urlParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            if (apiResponse.getStatusCode() == 200) {
                JSONObject body = null;
                // Any missing required field makes getInt, getString or getJSONObject throw. That
                // stops the page and returns "false", and none of the page's entries are added to
                // the list.
                try {
                    body = new JSONObject(apiResponse.getBody());
                    JSONArray data = body.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.getJSONObject(i);
                        SubscriptionEntity subscriptionEntity = new SubscriptionEntity();
                        subscriptionEntity.setTitle(object.optString("cname", ""));
                        subscriptionEntity.setPaidCount(object.getInt("paid"));
                        subscriptionEntity.setPlan(object.getString("planName"));
                        subscriptionEntity.setStatus(object.getString("status"));
                        // memV1 is read from the nested "plan" object, and a missing "plan" throws
                        // JSONException.
                        if (object.getJSONObject("plan").optBoolean("memV1", false)) {
                            subscriptionEntity.setMemv1(true);
                        } else {
                            subscriptionEntity.setMemv1(false);
                        }


                        // The subscription id comes from the first of the two provider-specific id
                        // keys that is present, then from "_id" only for memV1 plans; otherwise it
                        // stays unset.
                        if (object.has("razorpaySubscriptionId")) {
                            subscriptionEntity.setSubscriptionId(object.getString("razorpaySubscriptionId"));
                        } else if (object.has("stripeSubscriptionId")) {
                            subscriptionEntity.setSubscriptionId(object.getString("stripeSubscriptionId"));
                        } else if (object.getJSONObject("plan").optBoolean("memV1", false)) {
                            subscriptionEntity.setSubscriptionId(object.getString("_id"));
                        }
                        subscriptionEntity.setNextBillingDate(object.getString("nextBillingDate"));
                        // startDate holds either a numeric "time", formatted with the given
                        // pattern, or a "$date" string passed to AppUtils.formatDateString.
                        if (object.getJSONObject("startDate").has("time")) {
                            String date = AppUtils.formatTimestamp(object.getJSONObject("startDate").getLong("time"), "dd/MM/yyyy hh:mm aaa");
                            subscriptionEntity.setDate(date);
                        } else {
                            String date = AppUtils.formatDateString(object.getJSONObject("startDate").getString("$date"));
                            subscriptionEntity.setDate(date);
                        }
                        // A thumbnail URL built from courseId is set only when that key is
                        // present.
                        if (object.has("courseId")) {
                            subscriptionEntity.setThumbnailUrl("https://courses.example/readerapi/courses/" + object.getString("courseId") + "/cover");
                        }
                        // Items are collected on the background thread and added to the list and
                        // the adapter only in onPostExecute on the main thread.
                        loadedItems.add(subscriptionEntity);
                    }
                    // Returns "true" even when "data" is an empty array, which onPostExecute
                    // treats as a successful empty page.
                    return "true";

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            // If the activity is finishing, the result is dropped and no views or state are
            // touched.
            if (!isFinishing()) {
                footerProgressBar.setVisibility(View.GONE);
                shimmerLayout.setVisibility(View.GONE);
                // A failed next-page load rolls the offset back so the next attempt asks for the
                // same page; for example, 24 returns to 12.
                if (loadingMore && !result.equals("true")) {
                    skipCount -= 12;
                }
                loadingMore = false;
                if (result.equals("true")) {
                    subscriptions.addAll(loadedItems);
                    adapter.notifyDataSetChanged();
                    // The empty message appears only when the whole list is still empty, not when
                    // a later page simply returns no rows.
                    if (adapter.getItemCount() == 0) {
                        errorMessageView.setText(appLevel.getLocalizedString(R.string.no_data_my_subscription, "no_data_my_subscription"));
                        emptyLayout.setVisibility(View.VISIBLE);
                        errorMessageView.setVisibility(View.VISIBLE);
                    }
                } else if (result.equals("no_internet")) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    errorMessageView.setText(
                            appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2")
                    );
                    errorMessageView.setVisibility(View.VISIBLE);
                } else {
                    // Any other failure keeps the rows already shown and reports it with a toast.
                    String message = appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong");
                    Toast.makeText(MySubscriptionsActivity.this, message, Toast.LENGTH_LONG).show();
                }
                // The static adapter flag is cleared after every load, whatever its result.
                if (SubscriptionAdapter.loadRequested) {
                    SubscriptionAdapter.loadRequested = false;
                }
            }
        }
    }

}
