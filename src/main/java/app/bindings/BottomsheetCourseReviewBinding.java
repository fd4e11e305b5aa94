package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds bottomsheet_course_review. The screen that shows it reads no views through the binding yet. */
public class BottomsheetCourseReviewBinding extends NoVariableBinding {
  public BottomsheetCourseReviewBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
