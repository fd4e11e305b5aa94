package com.galridex.reader.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.CourseDecryptManager;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.spbmacademy.courses.R;

import java.io.File;

import app.common.DownloadUtils;

/**
 * A live class's recording: the URL given, or else the recording downloaded for ITEM_ID in the
 * course folder. Without either, the post-class (or pre-class) message is shown.
 */
public class LiveClassActivity extends AppCompatActivity {

    private StyledPlayerView playerView;
    private ExoPlayer player;
    private Uri recordingUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);
        playerView = findViewById(R.id.player_view);

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getIntent().getStringExtra("TITLE"));

        String url = getIntent().getStringExtra("URL");
        String courseId = getIntent().getStringExtra("COURSE_ID");
        String itemId = getIntent().getStringExtra("ITEM_ID");
        if (url != null && !url.isEmpty()) {
            recordingUri = Uri.parse(url);
        } else if (getIntent().getBooleanExtra("SHOW_RECORDING", false) && courseId != null && itemId != null) {
            String coursePath = DownloadUtils.getDownloadDirectory(this) + File.separator + ApplicationLevel.getInstance().getUserId() + File.separator + courseId;
            recordingUri = CourseDecryptManager.getInstance(courseId, coursePath).getVideoUri(itemId);
        }

        if (recordingUri == null) {
            String message = getIntent().getStringExtra(getIntent().getBooleanExtra("IS_STREAM_ENDED", false) ? "POST_LIVE_MESSAGE" : "PRE_LIVE_MESSAGE");
            TextView messageView = findViewById(R.id.player_message);
            messageView.setText(message == null || message.isEmpty() ? ApplicationLevel.getInstance().getLocalizedString(R.string.recording_not_available, "recording_not_available") : message);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (recordingUri == null)
            return;
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(recordingUri));
        player.setPlayWhenReady(true);
        player.prepare();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }
}
