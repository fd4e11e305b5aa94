package app.bindings;

import android.view.View;
import android.widget.*;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.spbmacademy.courses.R;

/** Data binding for fragment_promo_codes: the promo code sheet (code input, its error, the applicable codes). */
public abstract class PromoCodesBinding extends NoVariableBinding {
  public final MaterialCardView cardPromoCode;
  public final EditText etPromoCode;
  public final MaterialButton btnApply;
  public final ImageView ivClear;
  public final TextView tvInvalidPromoCode;
  public final View layoutPromoCodes;
  public final TextView tvAvailableOffers;
  public final RecyclerView rvPromoCodes;
  public final View layoutNoPromoCodes;
  public final TextView tvNoPromoCodes;

  protected PromoCodesBinding(@Nullable Object bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    cardPromoCode = Views.req(root, R.id.card_promo_code);
    etPromoCode = Views.req(root, R.id.et_promo_code);
    btnApply = Views.req(root, R.id.btn_apply);
    ivClear = Views.req(root, R.id.iv_clear);
    tvInvalidPromoCode = Views.req(root, R.id.tv_invalid_promo_code);
    layoutPromoCodes = Views.req(root, R.id.layout_promo_codes);
    tvAvailableOffers = Views.req(root, R.id.tv_available_offers);
    rvPromoCodes = Views.req(root, R.id.rv_promo_codes);
    layoutNoPromoCodes = Views.req(root, R.id.layout_no_promo_codes);
    tvNoPromoCodes = Views.req(root, R.id.tv_no_promo_codes);
  }
}
