package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds item_membership_checklist. The screen that shows it reads no views through the binding yet. */
public class ItemMembershipChecklistBinding extends NoVariableBinding {
  public ItemMembershipChecklistBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
