/*
 * Shows a paged list of a course's reviews and lets a logged-in user rate the course and post a
 * review. LoadReviewsTask fetches LIMIT reviews at a time from the shared skip offset and appends
 * them to the reviews list, which the ReviewsAdapter also holds, and then notifies the adapter.
 * The loadingFirstPage flag decides whether a load restarts at offset 0 or moves forward by one
 * page. PostReviewTask sends a rating and text, and on success it clears the list and reloads the
 * first page. isMyReview comes from the intent and is also set when the server returns the user's
 * own review; it controls whether the ratings card is shown.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.idlestar.ratingstar.RatingStarView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.ReviewsEntity;
import com.galridex.reader.home.activities.BaseActivity;
import com.spbmacademy.courses.R;

import app.adapters.ReviewsAdapter;

import app.common.AppFlags;
import common.AppUtils;
import app.common.ShareHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiClient;
import api.client.ApiResponse;

public class ReviewDetailActivity extends BaseActivity {
    private ApplicationLevel applicationLevel2;
    private String courseId;
    private String deepLink = "";
    private AppCompatEditText reviewEditText;
    private MaterialButton postButton;
    private RatingStarView ratingBar;
    private MaterialCardView ratingsCard;
    private ProgressBar progressBar, footerProgressBar;

    /**
     * When true, the next load restarts at offset 0 and shows the full-screen progress bar. It is
     * set in onCreate and after a successful post, and cleared when a load finishes.
     */
    private boolean loadingFirstPage = false;
    /**
     * The offset of the latest requested page. LoadReviewsTask moves it forward by LIMIT and rolls
     * it back when that page fails or is cancelled; getSkip exposes it.
     */
    private int skip = 0;

    private ReviewsAdapter adapter;

    private ReviewDetailActivity.LoadReviewsTask loadReviewsTask;
    private ReviewDetailActivity.PostReviewTask postReviewTask;
    private String courseWebUrl = "";

    /**
     * Both the page size sent as "limit" and the step by which skip moves.
     */
    public static final int LIMIT = 12;
    private Boolean isMyReview = false;
    /**
     * The adapter is built on this same list instance, so reviews appended by parseReviews appear
     * once adapter.onReviewsLoaded is called.
     */
    private final ArrayList<ReviewsEntity> reviews = new ArrayList<ReviewsEntity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_details);
        this.applicationLevel2 = ApplicationLevel.getInstance();
        final Intent intent = getIntent();
        courseId = intent.getStringExtra("COURSE_ID");
        deepLink = intent.getStringExtra("DEEP_LINK");
        courseWebUrl = intent.getStringExtra("COURSE_WEB_URL");
        boolean isNewUi = intent.getBooleanExtra("IS_NEW_UI", false);
        isMyReview = intent.getBooleanExtra("IS_MY_REVIEW", false);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        footerProgressBar = (ProgressBar) findViewById(R.id.footer_progress_bar);

        AppCompatTextView ratingText = findViewById(R.id.txt_ratings_label);
        AppCompatImageView backBtn = findViewById(R.id.back);
        backBtn.setOnClickListener(this::onBackClicked);
        AppCompatImageView shareIcon = findViewById(R.id.share_icon);
        shareIcon.setOnClickListener(this::onShareClicked);

        ratingBar = findViewById(R.id.add_user_rating_bar);
        ratingsCard = findViewById(R.id.ratings_card);
        reviewEditText = findViewById(R.id.et_write_a_review);
        postButton = findViewById(R.id.btn_post_review);

        if (isMyReview) {
            ratingsCard.setVisibility(View.GONE);
        }

        // The rating is read 200 ms after the tap rather than inside the click itself. The post
        // button is enabled and given the primary colour only for a rating above zero, and is
        // otherwise disabled and greyed.
        ratingBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ratingBar.getRating() > 0) {
                            postButton.setEnabled(true);
                            postButton.setTextColor(getResources().getColor(us.zoom.videomeetings.R.color.colorPrimary));
                        } else {
                            postButton.setEnabled(false);
                            postButton.setTextColor(getResources().getColor(R.color.colorNeutral80));
                        }
                    }
                }, 200);
            }
        });

        // Posting needs a logged-in session and non-empty text. The float rating is cast to int,
        // so 3.5 stars is sent as 3.
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sessionUtility.isLoggedIn()) {
                    String reviewText = reviewEditText.getText().toString();
                    if (!reviewText.isEmpty()) {
                        postReview(reviewText, (int) ratingBar.getRating());
                    } else {
                        Toast.makeText(ReviewDetailActivity.this, "Please add a review", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ReviewDetailActivity.this, applicationLevel2.getLocalizedString(R.string.post_comment_login_alert, "post_comment_login_alert"), Toast.LENGTH_SHORT).show();
                }
            }
        });

        RecyclerView listView = (RecyclerView) findViewById(R.id.rv_vertical_list);
        listView.setVisibility(View.VISIBLE);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // The rating label is shown only when the caller supplies RATING_LABEL; otherwise it is
        // hidden.
        if (intent.hasExtra("RATING_LABEL")) {
            ratingText.setText(intent.getStringExtra("RATING_LABEL"));
            ratingText.setVisibility(View.VISIBLE);
        } else {
            ratingText.setVisibility(View.GONE);
        }

        adapter = new ReviewsAdapter(this, reviews, courseId, isNewUi);
        listView.setAdapter(adapter);

        // Starts the first page when the list is empty, which makes onPreExecute reset skip to 0.
        if (reviews.size() == 0) {
            loadingFirstPage = true;
            loadReviews();
        }
    }

    public int getSkip() {
        return skip;
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void onShareClicked(View view) {
        if (deepLink != null && !deepLink.isEmpty()) {
            ShareHelper shareHelper = new ShareHelper();
            shareHelper.share(ReviewDetailActivity.this, deepLink);
        } else if (courseWebUrl != null && !courseWebUrl.isEmpty()) {
            String url = "https://" + sessionUtility.getOrgDomainName() + "/s/store/courses/description/" + courseWebUrl;
            ShareHelper shareHelper = new ShareHelper();
            shareHelper.share(ReviewDetailActivity.this, url);
        } else {
            String url = "https://" + sessionUtility.getOrgDomainName() + "/courses/" + courseId;
            ShareHelper shareHelper = new ShareHelper();
            shareHelper.share(ReviewDetailActivity.this, url);
        }
    }

    /**
     * The user's own review, when present, is appended first with the flag true, and then every
     * entry of "data" is appended with false. Dates are parsed as UTC timestamps with milliseconds
     * and a literal Z. A missing "data" array throws after the own review may already have been
     * added.
     */
    private void parseReviews(JSONObject jObj) throws JSONException {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        if (jObj.has("userReview")) {
            JSONObject jsonObject = jObj.getJSONObject("userReview");
            ReviewsEntity reviewsEntity = AppUtils.parseReview(jsonObject, dateFormat, true);
            reviews.add(reviewsEntity);
        }

        JSONArray obj = jObj.getJSONArray("data");
        for (byte i = 0; i < obj.length(); i++) {
            JSONObject jsonObject = obj.getJSONObject(i);
            ReviewsEntity reviewsEntity = AppUtils.parseReview(jsonObject, dateFormat, false);
            reviews.add(reviewsEntity);
        }

        // The presence of a userReview marks this user as having reviewed, so onPostExecute hides
        // the ratings card; its absence never clears the flag here.
        if (jObj.has("userReview")) {
            isMyReview = true;
        }


    }

    /**
     * If a previous load was still cancellable and had already moved skip forward, that step is
     * undone so no page is skipped. For example, skip 12 moved to 24 by a task that is then
     * cancelled goes back to 12, and the new task moves it to 24 again. cancel returns false for a
     * task that already finished, so no rollback happens then.
     */
    public void loadReviews() {
        if (loadReviewsTask != null && loadReviewsTask.cancel(true) && loadReviewsTask.advanced) skip = skip - LIMIT;
        loadReviewsTask = new ReviewDetailActivity.LoadReviewsTask();
        loadReviewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadReviewsTask extends AsyncTask<Void, Void, String> {
        /**
         * Records whether this task moved skip, so that a rollback only undoes its own step.
         */
        private boolean advanced = false;
        private String body;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the skip value set here
            // is the one sent with the request.
            if (loadingFirstPage) {
                skip = 0;
                progressBar.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
            } else {
                skip = skip + LIMIT;
                advanced = true;
                progressBar.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected String doInBackground(Void... args) {
            ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_STATUS);
            Map<String, String> params = new HashMap<>();

            params.put("limit", "" + LIMIT);
            params.put("skip", "" + skip);
            String url;
            url = "/courses/" + courseId + "/description/reviews/get";
            try {
                response = ApiClient.get(url, params);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Any status other than 200, including the default status left after an IOException,
            // yields "false". The body is kept in a field for onPostExecute.
            if (response.getStatusCode() == 200) {
                body = response.getBody();
                return "true";
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            footerProgressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            loadingFirstPage = false;
            // The adapter's static loading flag is reset whether the load succeeded or not.
            ReviewsAdapter.isLoading = false;

            if (response.equalsIgnoreCase("true")) {
                try {
                    JSONObject jObj = new JSONObject(body);
                    parseReviews(jObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The adapter is notified even when parsing threw, with whatever reviews were
                // appended before the error.
                adapter.onReviewsLoaded();
            } else {
                // A failed page gives back its offset step, so the next attempt asks for the same
                // page.
                if (advanced) skip = skip - LIMIT;
                Toast.makeText(ReviewDetailActivity.this, ApplicationLevel.getInstance().getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }

            // Run after parsing so that a userReview found in this page hides the card.
            if (isMyReview) {
                ratingsCard.setVisibility(View.GONE);
            } else {
                ratingsCard.setVisibility(View.VISIBLE);
            }

        }
    }


    /**
     * Marks reviews as changed and shows the ratings card again, so the user can write a new
     * review.
     */
    public void showRatingsCard() {
        AppFlags.reviewsChanged = true;
        isMyReview = false;
        ratingsCard.setVisibility(View.VISIBLE);
    }

    /**
     * Any post still pending is cancelled before a new one starts with this rating and text.
     */
    public void postReview(String reviewText, int rating) {
        if (postReviewTask != null) postReviewTask.cancel(true);
        postReviewTask = new ReviewDetailActivity.PostReviewTask(rating);
        postReviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reviewText);
    }

    public class PostReviewTask extends AsyncTask<String, Void, String> {
        int rating;

        private PostReviewTask(int r) {
            this.rating = r;
        }

        @Override
        protected String doInBackground(String... args) {
            // Returns "true" for a 200 status, "no_internet" when there is no network, and "false"
            // for any other status or exception.
            String isPosted = "false";
            try {
                if (AppUtils.isNetworkAvailable(ReviewDetailActivity.this)) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("rating", String.valueOf(rating));
                    params.put("text", args[0]);

                    String url = "/courses/" + courseId + "/review/add";
                    ApiResponse response = ApiClient.post(url, params);
                    int statusCode = response.getStatusCode();
                    if (statusCode == 200) {

                        isPosted = "true";
                    }

                } else {
                    isPosted = "no_internet";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return isPosted;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The changed flag is set whatever the outcome, including failures.
            AppFlags.reviewsChanged = true;
            switch (s) {
                // A successful post rebuilds the list from offset 0, so the fresh server data,
                // including the user's own review, replaces the old pages.
                case "true":
                    adapter.onReviewPosted();
                    reviews.clear();
                    loadingFirstPage = true;
                    loadReviews();
                    break;
                case "Auth token do not match":
                    cancel(true);
                    AppUtils.logout(ReviewDetailActivity.this);
                    finish();
                    break;
                case "no_internet":
                    Toast.makeText(ReviewDetailActivity.this, applicationLevel2.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(ReviewDetailActivity.this, applicationLevel2.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
