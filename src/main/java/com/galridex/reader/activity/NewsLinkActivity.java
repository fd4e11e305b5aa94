package com.galridex.reader.activity;

import android.os.Bundle;

/** A link opened inside the app: the web page of the intent's data, titled TITLE. */
public class NewsLinkActivity extends WebviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().getData() != null)
            getIntent().putExtra("URL", getIntent().getData().toString());
        super.onCreate(savedInstanceState);
    }
}
