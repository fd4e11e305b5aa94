package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds bottomsheet_library_filter. The screen that shows it reads no views through the binding yet. */
public class BottomsheetLibraryFilterBinding extends NoVariableBinding {
  public BottomsheetLibraryFilterBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
