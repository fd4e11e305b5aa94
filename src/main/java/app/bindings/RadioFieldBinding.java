package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.*;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.spbmacademy.courses.R;

/** Data binding for item_field_radio_group: a radio field of the billing form (its buttons are added to the group). */
public abstract class RadioFieldBinding extends NoVariableBinding {
  public final TextView label;
  public final RadioGroup radioGroup;
  public final TextView errorText;

  protected RadioFieldBinding(@Nullable Object bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    label = Views.req(root, R.id.label);
    radioGroup = Views.req(root, R.id.radio_group);
    errorText = Views.req(root, R.id.error_text);
  }

  public static RadioFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return DataBindingUtil.inflate(inflater, R.layout.item_field_radio_group, null, false);
  }
}
