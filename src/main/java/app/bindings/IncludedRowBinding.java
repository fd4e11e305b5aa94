package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/** View binding for a divider line between rows (of the more menu, of the settings). */
public final class IncludedRowBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /** The divider line itself (the row's root). */
  @NonNull
  public final View divider;

  private IncludedRowBinding(@NonNull View rootView) {
    this.rootView = rootView;
    this.divider = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludedRowBinding bind(@NonNull View rootView) {
    return new IncludedRowBinding(rootView);
  }
}
