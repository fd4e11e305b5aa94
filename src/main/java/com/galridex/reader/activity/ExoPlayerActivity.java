package com.galridex.reader.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.spbmacademy.courses.R;

/**
 * Plays the video or audio given as the intent's data, a downloaded file or a remote stream,
 * from SEEK_TO (ms). An ERROR_MESSAGE extra (item outside its availability window) is shown
 * instead of playing.
 */
public class ExoPlayerActivity extends AppCompatActivity {

    private StyledPlayerView playerView;
    private ExoPlayer player;
    private long resumePosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);
        playerView = findViewById(R.id.player_view);

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getIntent().getStringExtra("ITEM_TITLE"));

        resumePosition = savedInstanceState != null ? savedInstanceState.getLong("SEEK_TO") : getIntent().getIntExtra("SEEK_TO", 0);
        String errorMessage = getIntent().getStringExtra("ERROR_MESSAGE");
        if (errorMessage != null) {
            showMessage(errorMessage);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Uri uri = getIntent().getData();
        if (uri == null || getIntent().hasExtra("ERROR_MESSAGE"))
            return;
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(uri));
        player.seekTo(resumePosition);
        player.setPlayWhenReady(true);
        player.prepare();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            resumePosition = player.getCurrentPosition();
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("SEEK_TO", player != null ? player.getCurrentPosition() : resumePosition);
    }

    private void showMessage(String message) {
        TextView messageView = findViewById(R.id.player_message);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }
}
