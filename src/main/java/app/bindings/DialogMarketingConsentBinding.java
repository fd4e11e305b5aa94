package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds dialog_marketing_consent. The screen that shows it reads no views through the binding yet. */
public class DialogMarketingConsentBinding extends NoVariableBinding {
  public DialogMarketingConsentBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
