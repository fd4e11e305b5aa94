package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.CourseDecryptManager;
import com.spbmacademy.courses.R;

import java.io.File;

import app.common.DownloadUtils;

/**
 * A live class's recording, played by the video player screen: the URL given, or else the
 * recording downloaded for ITEM_ID in the course folder. Without either, the post-class (or
 * pre-class) message is shown.
 */
public class LiveClassActivity extends ExoPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String url = intent.getStringExtra("URL");
        String courseId = intent.getStringExtra("COURSE_ID");
        String itemId = intent.getStringExtra("ITEM_ID");
        Uri recordingUri = null;
        if (url != null && !url.isEmpty()) {
            recordingUri = Uri.parse(url);
        } else if (intent.getBooleanExtra("SHOW_RECORDING", false) && courseId != null && itemId != null) {
            String coursePath = DownloadUtils.getDownloadDirectory(this) + File.separator + ApplicationLevel.getInstance().getUserId() + File.separator + courseId;
            recordingUri = CourseDecryptManager.getInstance(courseId, coursePath).getVideoUri(itemId);
        }
        intent.putExtra("ITEM_TITLE", intent.getStringExtra("TITLE"));
        intent.setAction("com.google.android.exoplayer.demo.action.VIEW");
        if (recordingUri != null) {
            intent.setData(recordingUri);
        } else {
            String message = intent.getStringExtra(intent.getBooleanExtra("IS_STREAM_ENDED", false) ? "POST_LIVE_MESSAGE" : "PRE_LIVE_MESSAGE");
            intent.putExtra("ERROR_MESSAGE", message == null || message.isEmpty() ? ApplicationLevel.getInstance().getLocalizedString(R.string.recording_not_available, "recording_not_available") : message);
        }
        super.onCreate(savedInstanceState);
    }
}
