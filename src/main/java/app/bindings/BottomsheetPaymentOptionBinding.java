package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds bottomsheet_payment_option. The screen that shows it reads no views through the binding yet. */
public class BottomsheetPaymentOptionBinding extends NoVariableBinding {
  public BottomsheetPaymentOptionBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
