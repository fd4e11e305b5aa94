package app.bindings;

import android.view.View;
import android.widget.*;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.spbmacademy.courses.R;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

/** Data binding for fragment_billing_details_checkout_v2: the order screen's billing form (name, email, phone, GST state). */
public abstract class BillingDetailsBinding extends NoVariableBinding {
  public final EditText edtName;
  public final EditText edtEmail;
  public final CountryCodePicker countryCodePicker;
  public final EditText edtPhoneNumber;
  public final View gstStateLayout;
  public final AutoCompleteTextView stateActv;

  protected BillingDetailsBinding(@Nullable Object bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    edtName = Views.req(root, R.id.edt_name);
    edtEmail = Views.req(root, R.id.edt_email);
    countryCodePicker = Views.req(root, R.id.country_code_picker);
    edtPhoneNumber = Views.req(root, R.id.edt_phone_number);
    gstStateLayout = Views.req(root, R.id.gst_state_layout);
    stateActv = Views.req(root, R.id.state_actv);
  }
}
