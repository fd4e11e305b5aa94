package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.*;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.spbmacademy.courses.R;

/** Data binding for item_field_phone_number: the billing form's phone field with its country code. */
public abstract class PhoneFieldBinding extends NoVariableBinding {
  public final TextView label;
  public final com.google.android.material.card.MaterialCardView card;
  public final androidx.appcompat.widget.AppCompatEditText input;
  public final com.rilixtech.widget.countrycodepicker.CountryCodePicker countryCode;
  public final TextView errorText;

  protected PhoneFieldBinding(@Nullable Object bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    label = Views.req(root, R.id.label);
    card = Views.req(root, R.id.card);
    input = Views.req(root, R.id.input);
    countryCode = Views.req(root, R.id.country_code);
    errorText = Views.req(root, R.id.error_text);
  }

  public static PhoneFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return DataBindingUtil.inflate(inflater, R.layout.item_field_phone_number, null, false);
  }
}
