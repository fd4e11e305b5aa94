package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds bottomsheet_pick_plan. The plan picker. */
public class BottomsheetPickPlanBinding extends VariantPickerBinding {
  public BottomsheetPickPlanBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
