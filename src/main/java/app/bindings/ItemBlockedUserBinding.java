package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds item_blocked_user. The screen that shows it reads no views through the binding yet. */
public class ItemBlockedUserBinding extends NoVariableBinding {
  public ItemBlockedUserBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
