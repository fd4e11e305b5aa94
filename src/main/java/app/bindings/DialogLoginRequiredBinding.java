package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds dialog_login_required. The screen that shows it reads no views through the binding yet. */
public class DialogLoginRequiredBinding extends NoVariableBinding {
  public DialogLoginRequiredBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
