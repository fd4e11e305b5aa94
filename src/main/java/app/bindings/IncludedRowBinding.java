package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/** View binding for a divider line between the rows of the more menu (fragment_drawer). */
public final class IncludedRowBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private IncludedRowBinding(@NonNull View rootView) {
    this.rootView = rootView;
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
