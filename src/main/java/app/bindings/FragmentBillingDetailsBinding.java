package app.bindings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.card.MaterialCardView;
import com.spbmacademy.courses.R;

/** Binds fragment_billing_details: the billing form (its fields are added to llMain), the GST state and company block, the buttons. */
public class FragmentBillingDetailsBinding extends NoVariableBinding {
  public final ScrollView scrollView;
  public final TextView tvPgNote;
  public final ViewGroup llMain;
  public final View suggestionLayout;
  public final AutoCompleteTextView suggestionField;
  public final TextView stateWarning;
  public final View gstContainer;
  public final CheckBox cbGst;
  public final TextView tvGstHint;
  public final View gstFields;
  public final MaterialCardView cardGstin;
  public final EditText edtGstin;
  public final MaterialCardView cardCompany;
  public final EditText edtCompanyName;
  public final MaterialCardView cardAddress;
  public final EditText edtCompanyAddress;
  public final Button btnCancel;
  public final Button btnSubmit;
  public final ProgressBar progressBar;

  public FragmentBillingDetailsBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    scrollView = Views.req(root, R.id.scroll_view);
    tvPgNote = Views.req(root, R.id.tv_pg_note);
    llMain = Views.req(root, R.id.ll_main);
    suggestionLayout = Views.req(root, R.id.suggestion_layout);
    suggestionField = Views.req(root, R.id.suggestion_field);
    stateWarning = Views.req(root, R.id.state_warning);
    gstContainer = Views.req(root, R.id.gst_container);
    cbGst = Views.req(root, R.id.cb_gst);
    tvGstHint = Views.req(root, R.id.tv_gst_hint);
    gstFields = Views.req(root, R.id.gst_fields);
    cardGstin = Views.req(root, R.id.card_gstin);
    edtGstin = Views.req(root, R.id.edt_gstin);
    cardCompany = Views.req(root, R.id.card_company);
    edtCompanyName = Views.req(root, R.id.edt_company_name);
    cardAddress = Views.req(root, R.id.card_address);
    edtCompanyAddress = Views.req(root, R.id.edt_company_address);
    btnCancel = Views.req(root, R.id.btn_cancel);
    btnSubmit = Views.req(root, R.id.btn_submit);
    progressBar = Views.req(root, R.id.progress_bar);
  }
}
