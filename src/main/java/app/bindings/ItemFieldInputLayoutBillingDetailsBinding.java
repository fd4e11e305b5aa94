package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds item_field_input_layout_billing_details. */
public class ItemFieldInputLayoutBillingDetailsBinding extends TextFieldBinding {
  public ItemFieldInputLayoutBillingDetailsBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
