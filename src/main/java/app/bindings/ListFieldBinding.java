package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.*;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.spbmacademy.courses.R;

/** Data binding for item_field_list_picker_billing_details: a list field of the billing form. */
public abstract class ListFieldBinding extends NoVariableBinding {
  public final AutoCompleteTextView input;
  public final TextView errorText;

  protected ListFieldBinding(@Nullable Object bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    input = Views.req(root, R.id.input);
    errorText = Views.req(root, R.id.error_text);
  }

  public static ListFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return DataBindingUtil.inflate(inflater, R.layout.item_field_list_picker_billing_details, null, false);
  }
}
