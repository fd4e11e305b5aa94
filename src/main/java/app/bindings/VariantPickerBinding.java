package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.spbmacademy.courses.R;

/** Data binding for bottomsheet_pick_plan: the plan picker (title, close, the plans, enroll). */
public abstract class VariantPickerBinding extends NoVariableBinding {
  public final View sheetContent;
  public final TextView titleText;
  public final ImageView closeButton;
  public final RecyclerView variantList;
  public final MaterialButton enrollButton;

  protected VariantPickerBinding(@Nullable Object bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    sheetContent = Views.req(root, R.id.sheet_content);
    titleText = Views.req(root, R.id.title_text);
    closeButton = Views.req(root, R.id.close_button);
    variantList = Views.req(root, R.id.variant_list);
    enrollButton = Views.req(root, R.id.enroll_button);
  }

  public static VariantPickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    return DataBindingUtil.inflate(inflater, R.layout.bottomsheet_pick_plan, parent, attachToParent);
  }
}
