package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.spbmacademy.courses.R;

/** View binding for item_promo_code: one applicable promo code (code, badge, saving, description, apply). */
public final class PromoCodeItemBinding implements ViewBinding {
  private final View root;
  public final TextView txtCode;
  public final TextView txtRecommended;
  public final MaterialButton btnApply;
  public final TextView txtSave;
  public final TextView txtDescription;

  private PromoCodeItemBinding(View root) {
    this.root = root;
    txtCode = Views.req(root, R.id.txt_code);
    txtRecommended = Views.req(root, R.id.txt_recommended);
    btnApply = Views.req(root, R.id.btn_apply);
    txtSave = Views.req(root, R.id.txt_save);
    txtDescription = Views.req(root, R.id.txt_description);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static PromoCodeItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    return new PromoCodeItemBinding(Views.inflate(inflater, R.layout.item_promo_code, parent, attachToParent));
  }
}
