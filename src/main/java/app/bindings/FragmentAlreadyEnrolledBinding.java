package app.bindings;

import android.view.View;
import android.widget.*;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.spbmacademy.courses.R;

/** Data binding for fragment_already_enrolled: the already-enrolled sheet (view order, the validity text, exit). */
public abstract class FragmentAlreadyEnrolledBinding extends NoVariableBinding {
  public final TextView titleText;
  public final TextView subtitleText;
  public final MaterialButton actionButton;

  protected FragmentAlreadyEnrolledBinding(@Nullable Object bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    titleText = Views.req(root, R.id.title_text);
    subtitleText = Views.req(root, R.id.subtitle_text);
    actionButton = Views.req(root, R.id.action_button);
  }
}
