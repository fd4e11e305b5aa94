package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds item_field_phone_number. The screen that shows it reads no views through the binding yet. */
public class ItemFieldPhoneNumberBinding extends NoVariableBinding {
  public ItemFieldPhoneNumberBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
