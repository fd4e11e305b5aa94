package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds bottomsheet_add_remove_bookmark. The screen that shows it reads no views through the binding yet. */
public class BottomsheetAddRemoveBookmarkBinding extends NoVariableBinding {
  public BottomsheetAddRemoveBookmarkBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
