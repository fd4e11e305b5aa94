package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds fragment_store_old. The screen that shows it reads no views through the binding yet. */
public class FragmentStoreOldBinding extends NoVariableBinding {
  public FragmentStoreOldBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
