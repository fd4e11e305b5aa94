package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds download_quality_bottom_sheet. The screen that shows it reads no views through the binding yet. */
public class DownloadQualityBottomSheetBinding extends NoVariableBinding {
  public DownloadQualityBottomSheetBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
