package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.google.android.material.tabs.TabLayout;
import com.spbmacademy.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import api.client.ApiClient;
import api.client.ApiResponse;
import app.adapters.CoursePagerAdapter;
import app.adapters.ItemPagerAdapter;
import app.common.CartHelper;
import app.common.CheckoutHelper;
import app.common.SessionUtility;
import common.AppUtils;

/**
 * A store item's page: cover, title, publisher, price, its buy action and description, from
 * {type}/description/{webUrl}. The extra names the type: COURSE_WEB_URL (courses), BOOK_WEB_URL
 * (eBooks), VIDEO_WEB_URL (videos), PACKAGE_URL (packages, with the package's tabs) or BOOK_Entity
 * (assessments, with the description tab). A course with reviews links to them.
 */
public class StoreBookDetailActivity extends AppCompatActivity {
    protected BookEntity item;
    private String type = "eBooks", path = "books", webUrl;
    private ApplicationLevel app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_item_detail);
        app = ApplicationLevel.getInstance();
        Intent intent = getIntent();
        webUrl = intent.getStringExtra("BOOK_WEB_URL");
        if (intent.hasExtra("COURSE_WEB_URL")) {
            type = path = "courses";
            webUrl = intent.getStringExtra("COURSE_WEB_URL");
        } else if (intent.hasExtra("VIDEO_WEB_URL")) {
            type = path = "videos";
            webUrl = intent.getStringExtra("VIDEO_WEB_URL");
        } else if (intent.hasExtra("PACKAGE_URL")) {
            type = path = "packages";
            webUrl = intent.getStringExtra("PACKAGE_URL");
        } else if (intent.hasExtra("BOOK_Entity")) {
            type = path = "assessments";
            webUrl = ((BookEntity) intent.getSerializableExtra("BOOK_Entity")).getWebUrlId();
        }
        findViewById(R.id.detail_buy).setOnClickListener(v -> onBuy());
        findViewById(R.id.detail_reviews).setOnClickListener(v -> openReviews());
        new ItemTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ItemTask extends AsyncTask<Void, Void, BookEntity> {
        String description = "";

        @Override
        protected BookEntity doInBackground(Void... voids) {
            try {
                ApiResponse response = ApiClient.get(path + "/description/" + webUrl, new HashMap<>());
                if (response != null && response.getStatusCode() == 200) {
                    org.json.JSONObject body = new org.json.JSONObject(response.getBody());  // an eBook's is a list of one
                    org.json.JSONObject data = body.optJSONObject("data") != null ? body.getJSONObject("data") : body.getJSONArray("data").getJSONObject(0);
                    description = data.optString("description");
                    return AppUtils.parseBook(data, type, SessionUtility.getInstance(StoreBookDetailActivity.this).getCountry());
                }
            } catch (IOException | org.json.JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(BookEntity book) {
            findViewById(R.id.detail_progress).setVisibility(View.GONE);
            if (book == null) {
                ((TextView) findViewById(R.id.detail_title)).setText(app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"));
                return;
            }
            item = book;
            show(description);
        }
    }

    private void show(String description) {
        setTitle(item.getTitle());
        ((TextView) findViewById(R.id.detail_title)).setText(item.getTitle());
        ((TextView) findViewById(R.id.detail_publisher)).setText(item.getPublisher());
        ((TextView) findViewById(R.id.detail_description)).setText(description);
        String symbol = SessionUtility.getInstance(this).getCurrencySymbol();
        boolean free = item.getPrice().equals("0") || item.getMrp().equals("0");
        ((TextView) findViewById(R.id.detail_price)).setText(free ? app.getLocalizedString(R.string.free, "free")
                : app.getLocalizedFormat(R.string.buy_button_lable, "buy_button_lable", symbol, item.getPrice()));
        Button buy = findViewById(R.id.detail_buy);
        buy.setText(free ? app.getLocalizedString(R.string.add, "add") : app.getLocalizedString(R.string.add_to_cart, "add_to_cart"));
        buy.setVisibility(SessionUtility.getInstance(this).isPurchaseEnabled() ? View.VISIBLE : View.GONE);
        if (type.equals("courses") && item.isAllowReview()) {
            Button reviews = findViewById(R.id.detail_reviews);
            reviews.setText(ratingLabel());
            reviews.setVisibility(View.VISIBLE);
        }
        showTabs();
    }

    private String ratingLabel() {
        return app.getLocalizedFormat(R.string.rating_lable, "rating_lable", item.getRating(), item.getTotalRatings());
    }

    /** A package shows its contents in tabs; an assessment its description tab. */
    private void showTabs() {
        ViewPager pager = findViewById(R.id.detail_pager);
        if (type.equals("packages")) {
            StorePackageDetailActivity.packageId = item.getBookId();
            SessionUtility session = SessionUtility.getInstance(this);
            ArrayList<String> titles = new ArrayList<>();
            titles.add(app.getLocalizedString(R.string.courses, "courses"));
            if (session.isFeatureEnabled("storeEbooks"))
                titles.add(app.getLocalizedString(R.string.ebooks, "ebooks"));
            if (session.isFeatureEnabled("storeVideos"))
                titles.add(app.getLocalizedString(R.string.videos, "videos"));
            if (session.isFeatureEnabled("storeAssessments"))
                titles.add(app.getLocalizedString(R.string.STORE_ASSESSMENTS_TAB, "STORE_ASSESSMENTS_TAB"));
            titles.add(app.getLocalizedString(R.string.coursedescription, "coursedescription"));
            pager.setAdapter(new ItemPagerAdapter(getSupportFragmentManager(), titles, this, item.getWebUrlId()));
        } else if (type.equals("assessments")) {
            pager.setAdapter(new CoursePagerAdapter(getSupportFragmentManager(), item.getWebUrlId()));
        } else {
            return;
        }
        findViewById(R.id.detail_description).setVisibility(View.GONE);
        pager.setVisibility(View.VISIBLE);
        TabLayout tabs = findViewById(R.id.detail_tabs);
        tabs.setVisibility(View.VISIBLE);
        tabs.setupWithViewPager(pager);
    }

    /** As the store's lists do: a paid single-click course goes to checkout, anything else to the cart. */
    private void onBuy() {
        if (item == null)
            return;
        if (type.equals("courses") && item.isSingleClickCheckout() && !item.getPrice().equals("0") && !item.getMrp().equals("0"))
            CheckoutHelper.handleCheckout(item, this, true);
        else
            CartHelper.addToCart(item, this, type.equals("courses"));
    }

    private void openReviews() {
        Intent intent = new Intent(this, ReviewDetailActivity.class);
        intent.putExtra("COURSE_ID", item.getBookId());
        intent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
        intent.putExtra("RATING_LABEL", ratingLabel());
        startActivity(intent);
    }
}
