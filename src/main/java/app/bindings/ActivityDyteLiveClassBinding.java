package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds activity_dyte_live_class. The screen that shows it reads no views through the binding yet. */
public class ActivityDyteLiveClassBinding extends NoVariableBinding {
  public ActivityDyteLiveClassBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
