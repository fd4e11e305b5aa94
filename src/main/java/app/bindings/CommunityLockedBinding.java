package app.bindings;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.spbmacademy.courses.R;

/** Data binding for fragment_community_locked: the prompt to join a community and its button. */
public abstract class CommunityLockedBinding extends NoVariableBinding {
  @NonNull
  public final TextView titleText;
  @NonNull
  public final TextView subtitleText;
  @NonNull
  public final Button joinButton;

  protected CommunityLockedBinding(@Nullable Object bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    titleText = Views.req(root, R.id.title_text);
    subtitleText = Views.req(root, R.id.subtitle_text);
    joinButton = Views.req(root, R.id.join_button);
  }
}
