package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds item_field_input_layout. The screen that shows it reads no views through the binding yet. */
public class ItemFieldInputLayoutBinding extends NoVariableBinding {
  public ItemFieldInputLayoutBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
