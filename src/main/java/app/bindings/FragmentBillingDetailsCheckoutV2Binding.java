package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds fragment_billing_details_checkout_v2. */
public class FragmentBillingDetailsCheckoutV2Binding extends BillingDetailsBinding {
  public FragmentBillingDetailsCheckoutV2Binding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
