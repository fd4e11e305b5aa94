package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds fragment_webinar_search. */
public class FragmentWebinarSearchBinding2 extends FragmentWebinarSearchBinding {
  public FragmentWebinarSearchBinding2(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
