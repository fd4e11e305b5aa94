package com.galridex.reader.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.spbmacademy.courses.R;

import app.dialogs.CoursePlayerFragment;
import app.dialogs.ExoPlayerFragment;

/**
 * The course video player: ExoPlayerFragment plays what the intent names (action
 * com.google.android.exoplayer.demo.action.VIEW, the media as data, the item's extras), over
 * CoursePlayerFragment, the item's title, watch limit and tabs. The player's options sheet
 * (PlayerOptionsDialog) and the player's saved state come through here.
 */
public class ExoPlayerActivity extends AppCompatActivity {

    private ExoPlayerFragment playerFragment;
    private CoursePlayerFragment panelFragment;
    private Bundle intentExtras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the player restores its state from here when its view is made
        intentExtras = savedInstanceState;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);
        if (savedInstanceState == null) {
            playerFragment = ExoPlayerFragment.create();
            panelFragment = CoursePlayerFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.player_frame, playerFragment)
                    .replace(R.id.panel_frame, panelFragment)
                    .commitNow();
        } else {
            playerFragment = (ExoPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player_frame);
            panelFragment = (CoursePlayerFragment) getSupportFragmentManager().findFragmentById(R.id.panel_frame);
        }
    }

    /** The saved state the player restores (null on a first start). */
    public Bundle getIntentExtras() {
        return intentExtras;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        playerFragment.saveState(outState);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        playerFragment.applyOrientationLayout();
        panelFragment.updateLayoutForOrientation();
    }

    /** Back from landscape comes to portrait, where the course allows it; else the player closes. */
    public void onBackPressedCompat() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        onBackPressedCompat();
    }

    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return playerFragment.dispatchPlayerKey(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        playerFragment.onPermissionResult(grantResults);
    }

    // PlayerOptionsDialog: speed, quality (when the video has more than one), captions

    public boolean isSecondOptionAvailable() {
        return playerFragment.hasCaptions();
    }

    public void onFirstOptionSelected() {
        playerFragment.showPlaybackSpeedDialog();
    }

    public void onSecondOptionSelected() {
        playerFragment.showQualityDialog();
    }

    public void onThirdOptionSelected() {
        playerFragment.showCaptionDialog();
    }
}
