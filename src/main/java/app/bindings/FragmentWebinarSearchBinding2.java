package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds fragment_webinar_search. The screen that shows it reads no views through the binding yet. */
public class FragmentWebinarSearchBinding2 extends NoVariableBinding {
  public FragmentWebinarSearchBinding2(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
