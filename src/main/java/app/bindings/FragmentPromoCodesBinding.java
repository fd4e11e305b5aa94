package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds fragment_promo_codes. The screen that shows it reads no views through the binding yet. */
public class FragmentPromoCodesBinding extends NoVariableBinding {
  public FragmentPromoCodesBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
