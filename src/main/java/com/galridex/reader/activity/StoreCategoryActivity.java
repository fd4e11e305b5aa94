/*
 * Shows one level of a store category tree and decides whether to show tabs or hand off to an
 * end-level item list. On first creation, a background task builds a filter query from the
 * breadcrumbs and the category label in the intent, calls the organisation's subFilters endpoint,
 * and fills the shared category and book lists. The task then advances queryData, breadCrumbs and
 * itemLevel. The pager adapter copies those fields into fragment arguments, so it is attached only
 * after the task succeeds or when a recreated activity already has fragments. When the response
 * holds no deeper subcategories, the activity replaces itself with StoreEndLevelItemListActivity.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.home.activities.HomeActivity;
import com.spbmacademy.courses.R;

import app.common.SessionUtility;
import common.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.dialogs.OrderDialogFragment;
import app.dialogs.VerticalFiltersFragment;
import app.dialogs.StoreItemsFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiClient;
import api.client.ApiResponse;

public class StoreCategoryActivity extends AppCompatActivity {

    Toolbar toolbar;
    ApplicationLevel appLevel;
    SessionUtility userSession;
    ViewPager viewPager;
    CategoryPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    /**
     * Filled by the task with subcategories that have usable titles; page 0 receives it as its
     * serializable list.
     */
    private ArrayList<StoreCategoryEntity> categoryEntities = new ArrayList<>();
    /**
     * Filled by the task from the response's "sub-home" data; page 1 receives it.
     */
    private ArrayList<BookEntity> bookEntities = new ArrayList<>();
    /**
     * country stays null unless the session has one, in which case the request omits the country
     * parameter.
     */
    String itemType = "", country;
    /**
     * Replaced in onCreate by the BREAD_CRUM extra; the task appends the current label to it after
     * a successful parse.
     */
    ArrayList<String> breadCrumbs = new ArrayList<>();
    private ProgressBar progressBar;
    String itemTitle = "";
    int itemLevel = 1;
    String queryData = "";
    boolean fromViewAll = false;
    /**
     * Kept so onDestroy can cancel the request when the activity goes away.
     */
    private LoadSubFiltersTask loadTask;

    /**
     * The View parameter lets this method serve as the cart action view's click listener; with an
     * empty cart only a localized toast appears.
     */
    private void showOrderDialog(View v) {
        OrderDialogFragment cartFragment = OrderDialogFragment.getInstance();
        if (cartFragment.isCartEmpty())
            Toast.makeText(this, appLevel.getLocalizedString(R.string.cartnoitems, "cartnoitems"), Toast.LENGTH_SHORT).show();
        else
            cartFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
    }

    @Override
    public void onBackPressed() {
        // When AppUtils.shouldOpenHome says so, HomeActivity is started before the default back
        // handling finishes this activity.
        if (AppUtils.shouldOpenHome(this))
            startActivity(new Intent(this, HomeActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_category);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appLevel = ApplicationLevel.getInstance();
        viewPager = (ViewPager) findViewById(R.id.store_category_viewpager);
        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
        tabLayout = findViewById(R.id.tabs);
        progressBar = findViewById(R.id.store_progress_bar);
        userSession = SessionUtility.getInstance(this);
        if (userSession.isCountrySet())
            country = userSession.getCountry();
        Intent intent = getIntent();
        itemType = intent.getStringExtra("ITEM_TYPE");
        itemTitle = intent.getStringExtra("ITEM_TITLE");
        queryData = intent.getStringExtra("QUERY_DATA");
        breadCrumbs = intent.getStringArrayListExtra("BREAD_CRUM");
        // Defaults to level 1 when the caller passes no ITEM_LEVEL.
        itemLevel = intent.getIntExtra("ITEM_LEVEL",1);
        // Only the presence of the extra is checked, so any FROM_VIEW_ALL value switches the task
        // to reusing QUERY_DATA.
        if (intent.hasExtra("FROM_VIEW_ALL"))
            fromViewAll = true;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(itemTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // A recreated activity whose pages were made just reattaches the adapter; otherwise the
        // request is sent.
        if (savedInstanceState != null && !getSupportFragmentManager().getFragments().isEmpty()) {
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
        } else
            (loadTask = new LoadSubFiltersTask()).execute(itemTitle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background work, and AsyncTask then skips onPostExecute, so
        // the views and activity start are not touched after destruction.
        if (loadTask != null)
            loadTask.cancel(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);
        MenuItem item = menu.findItem(R.id.share);
        // The share item is hidden; its menu case below just consumes the event.
        item.setVisible(false);
        if (userSession.isStoreSearchDisabled())
            menu.findItem(R.id.store_search).setVisible(false);
        menu.findItem(R.id.store_cart_item).setTitle(appLevel.getLocalizedString(R.string.view_cart, "view_cart"));
        // The cart item uses a custom action view with a count badge, shown only when the order
        // dialog holds at least one cart item.
        View view = menu.findItem(R.id.store_cart_item).getActionView();
            TextView textView = view.findViewById(R.id.txtCount);
            if(OrderDialogFragment.getInstance().getCartItems().size() > 0){
                textView.setVisibility(View.VISIBLE);
                textView.setText(String.valueOf(OrderDialogFragment.getInstance().getCartItems().size()));
            }
            else
                textView.setVisibility(View.GONE);
        // Clicks on the action view go straight to showOrderDialog, so the cart item needs no case
        // in onOptionsItemSelected.
        view.setOnClickListener(this::showOrderDialog);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.store_search:
                startActivity(new Intent(this, SearchActivity.class));
                return true;
            case R.id.share:
                return true;
            // The up arrow routes through onBackPressed so the same open-home check applies.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns "true" when subcategories were found, "false" when the response parsed but had none,
     * and "NULL" on a non-200 status or a JSON error; onPostExecute branches on these strings.
     */
    private class LoadSubFiltersTask extends AsyncTask<String, Void, String> {

        /**
         * If ApiClient.get throws, this default response remains, and the status check below
         * decides the outcome.
         */
        ApiResponse response = new ApiResponse("", AppUtils.defaultStatusCode);
        /**
         * Kept so onPostExecute can pass the whole response to the end-level list.
         */
        JSONObject filtersJson;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            Map<String, String> queryParameters = new HashMap<>();
            // Captured before itemLevel is incremented, so the request carries the level being
            // viewed.
            final String level = "" + itemLevel;
            String filterLabel = args[0];
            JSONObject queryDataJson = new JSONObject();
            try {
                // From a view-all entry, the caller's query is reused, and the label is read from
                // its filter1 key, falling back to the task argument.
                if(fromViewAll && !queryData.isEmpty()){
                    queryDataJson = new JSONObject(queryData);
                    filterLabel = queryDataJson.optString("galridex:resource.galridex:filter1", args[0]);
                } else {
                    // Breadcrumb i becomes key filter i, then the label takes the key for the
                    // current level; breadcrumbs ["A"] at level 2 with label "B" give filter1 "A"
                    // and filter2 "B".
                    for (byte i = 1; i <= breadCrumbs.size(); i++)
                        queryDataJson.put("galridex:resource.galridex:filter" + i, breadCrumbs.get(i-1));
                    queryDataJson.put("galridex:resource.galridex:filter" + itemLevel, filterLabel);
                }
            } catch (JSONException e){
                // A JSON error here is only printed; whatever queryDataJson holds is still sent.
                e.printStackTrace();
            }
            queryParameters.put("type", itemType);
            // Requests the first page of 12 items.
            queryParameters.put("limit", "12");
            queryParameters.put("skip", "0");
            queryParameters.put("isVerticalFilters", "true");
            queryParameters.put("queryData", queryDataJson.toString());
            queryParameters.put("categoryLevel", level);
            queryParameters.put("apiVersion", "6");
            if (country != null)
                queryParameters.put("country", country);
            try {
                response = ApiClient.get("bs/organizations/" + ApplicationLevel.getInstance().getOrganisationId() + "/subFilters/v3", queryParameters);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {
                    filtersJson = new JSONObject(response.getBody());
                    JSONArray verticalFilters = filtersJson.getJSONArray("verticalFilters");
                    categoryEntities.clear();
                    for (int i = 0; i < verticalFilters.length(); i++) {
                        StoreCategoryEntity storeCategoryEntity = new StoreCategoryEntity();
                        // Subcategory names sit under the key one level deeper, e.g. filter3 at
                        // level 2; a missing key throws and makes the whole result "NULL". Empty,
                        // "{}" and "null" titles are skipped.
                        String title = verticalFilters.getJSONObject(i).getJSONObject("_id").
                                getString("galridex:resource.galridex:filter" + (itemLevel + 1));
                        if(title != null && !title.isEmpty() && !title.equals("{}") && !title.equals("null")){
                            storeCategoryEntity.setTitle(title);
                            storeCategoryEntity.setCount(verticalFilters.getJSONObject(i).getInt("count"));
                            categoryEntities.add(storeCategoryEntity);
                        }
                    }
                    JSONArray booksJsonArray = filtersJson.getJSONObject("sub-home").getJSONArray("data");
                    bookEntities.clear();
                    // Courses go through parseCourse with the session language; every other type
                    // uses parseBook.
                    if (itemType.equalsIgnoreCase("courses")) {
                        for (byte i = 0; i < booksJsonArray.length(); i++)
                            bookEntities.add(AppUtils.parseCourse(userSession, booksJsonArray.getJSONObject(i), country, userSession.getLanguage()));
                    } else {
                        for (byte i = 0; i < booksJsonArray.length(); i++)
                            bookEntities.add(AppUtils.parseBook(booksJsonArray.getJSONObject(i), itemType, country));
                    }
                    // Query, breadcrumb and level advance only after the response parsed. Starting
                    // at level 1 with no breadcrumbs and label "A", the query becomes
                    // {"galridex:resource.galridex:filter1":"A"}, breadcrumbs become ["A"] and
                    // itemLevel becomes 2, which the pager fragments then receive.
                    queryData = queryDataJson.toString();
                    breadCrumbs.add(filterLabel);
                    itemLevel++;
                    // No usable subcategory means this is the last level, which onPostExecute
                    // turns into the end-level list.
                    if (categoryEntities.size() > 0) {
                        return "true";
                    } else {
                        return "false";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "NULL";
                }
            } else
                return "NULL";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // Any result other than "NULL" came from a parsed 200 response.
            if (!result.equals("NULL")) {
                if(result.equals("true")) {
                    // Attaching the adapter here makes its fragments read the already advanced
                    // query, breadcrumbs and level.
                    viewPager.setAdapter(pagerAdapter);
                    tabLayout.setupWithViewPager(viewPager);
                } else {
                        // The end-level list receives the raw response plus the advanced query and
                        // level, with empty sort and filter-label values.
                        Intent intent = new Intent(StoreCategoryActivity.this, StoreEndLevelItemListActivity.class);
                        intent.putExtra("HOME_ITEMS_JSON", filtersJson.toString());
                        intent.putExtra("ITEMS_TYPE", itemType);
                        intent.putExtra("ITEMS_TITLE", itemTitle);
                        intent.putExtra("QUERY_DATA", queryData);
                        intent.putExtra("ITEM_LEVEL", itemLevel);
                        intent.putExtra("SORT_BY", "");
                        intent.putExtra("SORT_DIR", "");
                        intent.putExtra("FILTER_LABEL", "");
                        // Finishing this activity keeps it off the back stack, so back from the
                        // list skips this empty category level.
                        finish();
                        startActivity(intent);
                }
            } else
                Toast.makeText(StoreCategoryActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Two fixed pages whose titles are localized when the adapter is built; getItem builds each
     * fragment from the activity fields current at that moment.
     */
    private class CategoryPagerAdapter extends FragmentStatePagerAdapter {
        final String[] titles = {appLevel.getLocalizedString(R.string.categories, "categories"),
                appLevel.getLocalizedString(R.string.home, "home")};

        public CategoryPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle args;
            switch (position) {
                case 0:
                    fragment = new VerticalFiltersFragment();
                    args = new Bundle();
                    // The list object is placed in the bundle as a Serializable.
                    args.putSerializable("ITEM_VRT_LIST", categoryEntities);
                    args.putInt("ITEM_LEVEL", itemLevel);
                    args.putString("ITEM_TYPE", itemType);
                    args.putString("QUERY_DATA", queryData);
                    args.putStringArrayList("BREAD_CRUM", breadCrumbs);
                    fragment.setArguments(args);
                    return fragment;
                case 1:
                    fragment = new StoreItemsFragment();
                    args = new Bundle();
                    args.putSerializable("ITEM_LIST", bookEntities);
                    args.putString("ITEM_TYPE", itemType);
                    // The query uses the key "OUERY_DATA" here, not the "QUERY_DATA" used on page
                    // 0.
                    args.putString("OUERY_DATA", queryData);
                    // This page receives the level as a string, while page 0 receives it as an
                    // int.
                    args.putString("ITEM_LEVEL",""+itemLevel);
                    fragment.setArguments(args);
                    return fragment;
                default:
                    // Not reached while getCount returns 2.
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position is 0 or 1, matching getCount.
            return titles[position];
        }
    }
}
