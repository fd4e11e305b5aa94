package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds reader_setting_layout_new. The screen that shows it reads no views through the binding yet. */
public class ReaderSettingLayoutNewBinding extends NoVariableBinding {
  public ReaderSettingLayoutNewBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
