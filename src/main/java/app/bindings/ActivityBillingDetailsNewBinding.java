package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds activity_billing_details_new. The screen that shows it reads no views through the binding yet. */
public class ActivityBillingDetailsNewBinding extends NoVariableBinding {
  public ActivityBillingDetailsNewBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
