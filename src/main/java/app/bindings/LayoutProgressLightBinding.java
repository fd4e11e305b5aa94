package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds layout_progress_light. The screen that shows it reads no views through the binding yet. */
public class LayoutProgressLightBinding extends NoVariableBinding {
  public LayoutProgressLightBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
