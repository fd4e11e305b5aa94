package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.spbmacademy.courses.R;

/** Binds activity_report_block. The layout declares no variables. */
public class ActivityReportBlockBinding extends ReportBlockBinding2 {
  public ActivityReportBlockBinding(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    super(bindingComponent, root, 0, root.findViewById(R.id.close_button),
        root.findViewById(R.id.back_button), root.findViewById(R.id.block_list),
        root.findViewById(R.id.title_text), root.findViewById(R.id.message_text));
    setRootTag(root);
  }

  @Override
  protected void executeBindings() {
  }

  @Override
  public void invalidateAll() {
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
