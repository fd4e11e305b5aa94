package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.spbmacademy.courses.R;

/** View binding for redeem_coupon: the sheet that redeems a credit code. */
public final class RedeemCouponBinding implements ViewBinding {
  private final View root;
  public final View sheetContent;
  public final TextView titleText;
  public final EditText codeInput;
  public final MaterialButton btnApply;

  private RedeemCouponBinding(View root) {
    this.root = root;
    sheetContent = Views.req(root, R.id.sheet_content);
    titleText = Views.req(root, R.id.title_text);
    codeInput = Views.req(root, R.id.code_input);
    btnApply = Views.req(root, R.id.btn_apply);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static RedeemCouponBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    return new RedeemCouponBinding(Views.inflate(inflater, R.layout.redeem_coupon, parent, attachToParent));
  }
}
