package app.bindings;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.spbmacademy.courses.R;

/** Data binding for fragment_community: the Community tab's title above its feed (frame_container). */
public abstract class CommunityBinding extends NoVariableBinding {
  @NonNull
  public final TextView titleText;

  protected CommunityBinding(@Nullable Object bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    titleText = Views.req(root, R.id.title_text);
  }
}
