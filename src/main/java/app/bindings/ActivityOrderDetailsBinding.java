package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.spbmacademy.courses.R;

/** View binding for activity_order_details: the order screen (item, prices, promo, wallet, totals, billing form). */
public final class ActivityOrderDetailsBinding implements ViewBinding {
  private final View root;
  public final LoaderBinding layoutLoader;
  public final ImageView btnBack;
  public final TextView txtTitle;
  public final ScrollView layoutContent;
  public final ImageView imgCourseThumbnail;
  public final TextView txtCourseTitle;
  public final TextView txtCoursePrice;
  public final View layoutTaxIncluded;
  public final View layoutPartPayment;
  public final View layoutOrderSummary;
  public final View layoutOneTimePayment;
  public final TextView txtCoursePriceLabel;
  public final TextView txtBasePrice;
  public final View layoutTax;
  public final TextView txtTaxLabel;
  public final TextView txtTaxAmount;
  public final View layoutPromoCode;
  public final TextView txtPromoCodeLabel;
  public final TextView txtAppliedPromoCode;
  public final TextView txtApplyCode;
  public final ImageView btnRemovePromo;
  public final TextView txtPromoDiscount;
  public final View layoutWallet;
  public final CheckBox checkboxWalletCredits;
  public final TextView txtWalletCreditsValue;
  public final TextView txtPendingWallet;
  public final TextView txtWalletLoginPrompt;
  public final TextView txtRedeemCreditCode;
  public final View layoutRecurring;
  public final TextView txtEachSubscriptionLabel;
  public final TextView txtSubscriptionPrice;
  public final View layoutTrialDays;
  public final TextView txtTrialDaysLabel;
  public final TextView txtTrialDaysValue;
  public final TextView txtSetupFeeLabel;
  public final TextView txtSetupFeeValue;
  public final View layoutHandlingFees;
  public final TextView txtHandlingFeesLabel;
  public final TextView txtHandlingFees;
  public final TextView txtYouPayLabel;
  public final TextView txtTotalAmount;
  public final TextView txtInstalmentCount;
  public final View layoutBillingDetails;
  public final View frameBillingDetails;
  public final ProgressBar progressBar;
  public final MaterialButton btnProceed;

  private ActivityOrderDetailsBinding(View root) {
    this.root = root;
    layoutLoader = new LoaderBinding(Views.req(root, R.id.layout_loader));
    btnBack = Views.req(root, R.id.btn_back);
    txtTitle = Views.req(root, R.id.txt_title);
    layoutContent = Views.req(root, R.id.layout_content);
    imgCourseThumbnail = Views.req(root, R.id.img_course_thumbnail);
    txtCourseTitle = Views.req(root, R.id.txt_course_title);
    txtCoursePrice = Views.req(root, R.id.txt_course_price);
    layoutTaxIncluded = Views.req(root, R.id.layout_tax_included);
    layoutPartPayment = Views.req(root, R.id.layout_part_payment);
    layoutOrderSummary = Views.req(root, R.id.layout_order_summary);
    layoutOneTimePayment = Views.req(root, R.id.layout_one_time_payment);
    txtCoursePriceLabel = Views.req(root, R.id.txt_course_price_label);
    txtBasePrice = Views.req(root, R.id.txt_base_price);
    layoutTax = Views.req(root, R.id.layout_tax);
    txtTaxLabel = Views.req(root, R.id.txt_tax_label);
    txtTaxAmount = Views.req(root, R.id.txt_tax_amount);
    layoutPromoCode = Views.req(root, R.id.layout_promo_code);
    txtPromoCodeLabel = Views.req(root, R.id.txt_promo_code_label);
    txtAppliedPromoCode = Views.req(root, R.id.txt_applied_promo_code);
    txtApplyCode = Views.req(root, R.id.txt_apply_code);
    btnRemovePromo = Views.req(root, R.id.btn_remove_promo);
    txtPromoDiscount = Views.req(root, R.id.txt_promo_discount);
    layoutWallet = Views.req(root, R.id.layout_wallet);
    checkboxWalletCredits = Views.req(root, R.id.checkbox_wallet_credits);
    txtWalletCreditsValue = Views.req(root, R.id.txt_wallet_credits_value);
    txtPendingWallet = Views.req(root, R.id.txt_pending_wallet);
    txtWalletLoginPrompt = Views.req(root, R.id.txt_wallet_login_prompt);
    txtRedeemCreditCode = Views.req(root, R.id.txt_redeem_credit_code);
    layoutRecurring = Views.req(root, R.id.layout_recurring);
    txtEachSubscriptionLabel = Views.req(root, R.id.txt_each_subscription_label);
    txtSubscriptionPrice = Views.req(root, R.id.txt_subscription_price);
    layoutTrialDays = Views.req(root, R.id.layout_trial_days);
    txtTrialDaysLabel = Views.req(root, R.id.txt_trial_days_label);
    txtTrialDaysValue = Views.req(root, R.id.txt_trial_days_value);
    txtSetupFeeLabel = Views.req(root, R.id.txt_setup_fee_label);
    txtSetupFeeValue = Views.req(root, R.id.txt_setup_fee_value);
    layoutHandlingFees = Views.req(root, R.id.layout_handling_fees);
    txtHandlingFeesLabel = Views.req(root, R.id.txt_handling_fees_label);
    txtHandlingFees = Views.req(root, R.id.txt_handling_fees);
    txtYouPayLabel = Views.req(root, R.id.txt_you_pay_label);
    txtTotalAmount = Views.req(root, R.id.txt_total_amount);
    txtInstalmentCount = Views.req(root, R.id.txt_instalment_count);
    layoutBillingDetails = Views.req(root, R.id.layout_billing_details);
    frameBillingDetails = Views.req(root, R.id.frame_billing_details);
    progressBar = Views.req(root, R.id.progress_bar);
    btnProceed = Views.req(root, R.id.btn_proceed);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static ActivityOrderDetailsBinding inflate(LayoutInflater inflater) {
    return new ActivityOrderDetailsBinding(inflater.inflate(R.layout.activity_order_details, null, false));
  }

  /** The loader shown until the order's figures are in. */
  public static final class LoaderBinding {
    public final View loaderView;

    LoaderBinding(View root) {
      loaderView = Views.req(root, R.id.loader_view);
    }
  }
}
