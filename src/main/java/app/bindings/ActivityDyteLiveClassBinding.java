package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds activity_dyte_live_class. */
public class ActivityDyteLiveClassBinding extends DyteLiveClassBinding {
  public ActivityDyteLiveClassBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
