package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds activity_custom_fields. The screen that shows it reads no views through the binding yet. */
public class ActivityCustomFieldsBinding extends NoVariableBinding {
  public ActivityCustomFieldsBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
