package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.galridex.reader.customviews.GraphyStyledPlayerView;
import com.spbmacademy.courses.R;

/** View binding for fragment_player (ExoPlayerFragment): the video, its watermark, zoom and the watch-limit and audio layers. */
public final class PlayerBinding implements ViewBinding {
  public final View rootLayout;
  public final FrameLayout playerContainer;
  public final GraphyStyledPlayerView playerView;
  public final TextView watermarkText;
  public final View watchLimitLayout;
  public final View audioLayout;
  public final TextView zoomText;

  private PlayerBinding(View root) {
    rootLayout = root;
    playerContainer = Views.req(root, R.id.player_container);
    playerView = Views.req(root, R.id.player_view);
    watermarkText = Views.req(root, R.id.watermark_text);
    watchLimitLayout = Views.req(root, R.id.watch_limit_layout);
    audioLayout = Views.req(root, R.id.audio_layout);
    zoomText = Views.req(root, R.id.zoom_text);
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }

  public static PlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    return new PlayerBinding(Views.inflate(inflater, R.layout.fragment_player, parent, attachToParent));
  }
}
