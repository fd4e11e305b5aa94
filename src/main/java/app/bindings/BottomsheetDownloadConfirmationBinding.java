package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds bottomsheet_download_confirmation. The screen that shows it reads no views through the binding yet. */
public class BottomsheetDownloadConfirmationBinding extends NoVariableBinding {
  public BottomsheetDownloadConfirmationBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
