package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds item_field_list_picker_billing_details. */
public class ItemFieldListPickerBillingDetailsBinding extends ListFieldBinding {
  public ItemFieldListPickerBillingDetailsBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
