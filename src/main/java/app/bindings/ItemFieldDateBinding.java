package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds item_field_date. The screen that shows it reads no views through the binding yet. */
public class ItemFieldDateBinding extends NoVariableBinding {
  public ItemFieldDateBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
