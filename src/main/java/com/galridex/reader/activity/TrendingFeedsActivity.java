package com.galridex.reader.activity;

import android.os.Bundle;

import com.galridex.reader.home.activities.BaseActivity;
import com.spbmacademy.courses.R;

import app.dialogs.CommunityFragment;

/**
 * The posts that carry one hashtag: FEED_ID from the trending tags, or the tag of a post's
 * hashtag link (sphashtag://com.galridex.reader.activity/{tag}/).
 */
public class TrendingFeedsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trending_feeds);
        setSupportActionBar(findViewById(R.id.toolbar));
        String tag = getIntent().getStringExtra("FEED_ID");
        if (tag == null && getIntent().getData() != null)
            tag = getIntent().getData().getPathSegments().get(0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("#" + tag);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            CommunityFragment feed = new CommunityFragment();
            Bundle args = new Bundle();
            args.putString("FEED_TYPE", tag);
            feed.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, feed).commit();
        }
    }
}
