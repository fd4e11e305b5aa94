package app.bindings;

import android.view.View;
import android.widget.*;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.spbmacademy.courses.R;

/** Data binding for bottomsheet_payment_option: the payment option sheet (direct gateway or Google Play, amounts, saving). */
public abstract class SavingsSheetBinding extends NoVariableBinding {
  public final View layoutContent;
  public final TextView tvSaveAmount;
  public final View layoutDirectPay;
  public final RadioButton rbDirectPay;
  public final TextView tvPayDirectly;
  public final TextView tvSavingPercent;
  public final TextView tvDirectAmount;
  public final TextView tvPromoCodeMsg;
  public final TextView tvDirectSupportedMethod;
  public final View layoutGooglePlay;
  public final RadioButton rbGooglePlay;
  public final TextView tvPayViaGooglePlay;
  public final TextView tvGooglePlayAmount;
  public final TextView tvPlayPointsMsg;
  public final TextView tvGooglePlaySupportedMethod;
  public final MaterialButton btnProceed;

  protected SavingsSheetBinding(@Nullable Object bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    layoutContent = Views.req(root, R.id.layout_content);
    tvSaveAmount = Views.req(root, R.id.tv_save_amount);
    layoutDirectPay = Views.req(root, R.id.layout_direct_pay);
    rbDirectPay = Views.req(root, R.id.rb_direct_pay);
    tvPayDirectly = Views.req(root, R.id.tv_pay_directly);
    tvSavingPercent = Views.req(root, R.id.tv_saving_percent);
    tvDirectAmount = Views.req(root, R.id.tv_direct_amount);
    tvPromoCodeMsg = Views.req(root, R.id.tv_promo_code_msg);
    tvDirectSupportedMethod = Views.req(root, R.id.tv_direct_supported_method);
    layoutGooglePlay = Views.req(root, R.id.layout_google_play);
    rbGooglePlay = Views.req(root, R.id.rb_google_play);
    tvPayViaGooglePlay = Views.req(root, R.id.tv_pay_via_google_play);
    tvGooglePlayAmount = Views.req(root, R.id.tv_google_play_amount);
    tvPlayPointsMsg = Views.req(root, R.id.tv_play_points_msg);
    tvGooglePlaySupportedMethod = Views.req(root, R.id.tv_google_play_supported_method);
    btnProceed = Views.req(root, R.id.btn_proceed);
  }

  @Nullable
  private app.viewmodels.SavingsViewModel viewModel;

  @Nullable
  public app.viewmodels.SavingsViewModel getViewModel() {
    return viewModel;
  }

  /** The sheet's state: the radio buttons choose the way to pay and proceed confirms it. */
  public void setViewModel(@Nullable app.viewmodels.SavingsViewModel viewModel) {
    this.viewModel = viewModel;
    rbDirectPay.setOnClickListener(viewModel == null ? null : v -> viewModel.choose(false));
    layoutDirectPay.setOnClickListener(viewModel == null ? null : v -> viewModel.choose(false));
    rbGooglePlay.setOnClickListener(viewModel == null ? null : v -> viewModel.choose(true));
    layoutGooglePlay.setOnClickListener(viewModel == null ? null : v -> viewModel.choose(true));
    btnProceed.setOnClickListener(viewModel == null ? null : v -> viewModel.confirm());
  }

  public static SavingsSheetBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup parent, boolean attachToParent) {
    return androidx.databinding.DataBindingUtil.inflate(inflater, R.layout.bottomsheet_payment_option, parent, attachToParent);
  }
}
