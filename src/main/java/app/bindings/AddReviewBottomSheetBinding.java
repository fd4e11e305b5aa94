package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds add_review_bottom_sheet. The screen that shows it reads no views through the binding yet. */
public class AddReviewBottomSheetBinding extends NoVariableBinding {
  public AddReviewBottomSheetBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
