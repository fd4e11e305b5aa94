package com.galridex.reader.activity;

/** A video's store page (VIDEO_WEB_URL). */
public class StoreVideoDetailActivity extends StoreBookDetailActivity {
}
