package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.*;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.spbmacademy.courses.R;

/** Data binding for item_field_date: a date field of the billing form (the date picker fills it). */
public abstract class DateFieldBinding extends NoVariableBinding {
  public final TextView label;
  public final com.google.android.material.card.MaterialCardView card;
  public final EditText input;
  public final TextView errorText;

  protected DateFieldBinding(@Nullable Object bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    label = Views.req(root, R.id.label);
    card = Views.req(root, R.id.card);
    input = Views.req(root, R.id.input);
    errorText = Views.req(root, R.id.error_text);
  }

  public static DateFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return DataBindingUtil.inflate(inflater, R.layout.item_field_date, null, false);
  }
}
