package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.spbmacademy.courses.R;

/** Binds media_player_controls, the controls GraphyStyledPlayerControlView puts over the video. */
public class MediaPlayerBindingImpl extends MediaPlayerBinding {

  private MediaPlayerBindingImpl(View root) {
    super(null, root, 0, Views.req(root, R.id.main_card), Views.req(root, R.id.primary_button),
        Views.req(root, R.id.secondary_button), Views.req(root, R.id.skip_button), Views.req(root, R.id.title_text),
        Views.req(root, R.id.retry_button), Views.req(root, R.id.previous_icon), Views.req(root, R.id.play_icon),
        Views.req(root, R.id.next_icon), Views.req(root, R.id.mute_icon), Views.req(root, R.id.fullscreen_icon),
        Views.req(root, R.id.close_icon), Views.req(root, R.id.controls_layout), Views.req(root, R.id.progress_layout),
        Views.req(root, R.id.time_text), Views.req(root, R.id.overlay_layout), Views.req(root, R.id.info_card),
        Views.req(root, R.id.info_text), Views.req(root, R.id.seek_bar), Views.req(root, R.id.current_time_text),
        Views.req(root, R.id.total_time_text), Views.req(root, R.id.bottom_card));
    setRootTag(root);
  }

  public static MediaPlayerBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    return new MediaPlayerBindingImpl(inflater.inflate(R.layout.media_player_controls, parent, true).findViewById(R.id.overlay_layout));
  }

  @Override
  protected void executeBindings() {
  }

  @Override
  public void invalidateAll() {
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
