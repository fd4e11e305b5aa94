package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import com.galridex.reader.home.activities.BaseActivity;

import com.google.android.material.tabs.TabLayout;
import com.spbmacademy.courses.R;

import app.adapters.StorePagerAdapter;
import app.common.SessionUtility;
import app.dialogs.StoreItemsFragment;
import app.dialogs.WebinarSearchFragment;
import tabs.StoreTab;

/**
 * The store's search: a query box and, below, the courses that match it (StoreItemsFragment in
 * search mode), the organisation's live sessions that match it (WebinarSearchFragment), then the
 * store's other item types in tabs (StorePagerAdapter), each searched too. A courses-only store
 * has its courses tab there instead.
 */
public class SearchActivity extends BaseActivity {

    private ProgressBar progress;
    private StorePagerAdapter tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText query = new EditText(this);
        query.setId(R.id.search_query);
        query.setHint(R.string.search_courses);
        query.setSingleLine(true);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        FrameLayout results = new FrameLayout(this);
        results.setId(R.id.frame_container);
        results.setVisibility(SessionUtility.getInstance(this).isCoursesOnlyStore() ? View.GONE : View.VISIBLE);
        TabLayout tabLayout = new TabLayout(this);
        tabLayout.setId(R.id.search_tabs);
        ViewPager pager = new ViewPager(this);
        pager.setId(R.id.search_pager);
        layout.addView(query);
        layout.addView(progress);
        layout.addView(results, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        FrameLayout webinarResults = new FrameLayout(this);
        webinarResults.setId(R.id.webinar_results);
        layout.addView(webinarResults);
        layout.addView(tabLayout);
        layout.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        WebinarSearchFragment webinars = sessionUtility.isFeatureEnabled("liveSessions") ? new WebinarSearchFragment() : null;
        if (webinars != null)
            getSupportFragmentManager().beginTransaction().replace(R.id.webinar_results, webinars).commitNow();
        query.setOnEditorActionListener((v, actionId, event) -> {
            String text = query.getText().toString().trim();
            if (text.isEmpty())
                return false;
            if (tabs == null) {
                tabs = new StorePagerAdapter(getSupportFragmentManager(), this, text, StoreTab.STORE.name());
                pager.setAdapter(tabs);
                tabLayout.setupWithViewPager(pager);
            } else {
                tabs.updateSearch(text, null);
            }
            if (webinars != null)
                webinars.search(text);
            if (SessionUtility.getInstance(this).isCoursesOnlyStore())
                return true;
            StoreItemsFragment items = new StoreItemsFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "courses");
            args.putBoolean("IS_SEARCH", true);
            args.putString("SEARCH_QUERY", text);
            items.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, items).commit();
            return true;
        });
    }

    public void setLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
