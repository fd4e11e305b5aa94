package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.spbmacademy.courses.R;

/**
 * Data binding for dialog_membership: the membership plans sheet (heading, cover, benefits and one
 * card per plan: annual, quarterly, monthly).
 */
public abstract class MembershipBinding extends NoVariableBinding {
  @NonNull
  public final TextView chooseHeading;
  @NonNull
  public final View closeButton;
  @NonNull
  public final TextView titleText;
  @NonNull
  public final ImageView coverImage;
  @NonNull
  public final RecyclerView benefitsList;
  @NonNull
  public final View peekView;
  @NonNull
  public final View loadingView;
  @NonNull
  public final View contentView;
  @NonNull
  public final com.google.android.material.card.MaterialCardView annualCard;
  @NonNull
  public final TextView annualPrice;
  @NonNull
  public final TextView annualDiscountBadge;
  @NonNull
  public final TextView annualDiscountedPrice;
  @NonNull
  public final TextView annualTitle;
  @NonNull
  public final TextView annualPerMonth;
  @NonNull
  public final TextView annualBilled;
  @NonNull
  public final TextView annualRecommendedBadge;
  @NonNull
  public final com.google.android.material.card.MaterialCardView quarterlyCard;
  @NonNull
  public final TextView quarterlyPrice;
  @NonNull
  public final TextView quarterlyDiscountBadge;
  @NonNull
  public final TextView quarterlyDiscountedPrice;
  @NonNull
  public final TextView quarterlyTitle;
  @NonNull
  public final TextView quarterlyPerMonth;
  @NonNull
  public final TextView quarterlyBilled;
  @NonNull
  public final TextView quarterlyRecommendedBadge;
  @NonNull
  public final com.google.android.material.card.MaterialCardView monthlyCard;
  @NonNull
  public final TextView monthlyPrice;
  @NonNull
  public final TextView monthlyDiscountBadge;
  @NonNull
  public final TextView monthlyDiscountedPrice;
  @NonNull
  public final TextView monthlyTitle;
  @NonNull
  public final TextView monthlyPerMonth;
  @NonNull
  public final TextView monthlyBilled;
  @NonNull
  public final TextView monthlyRecommendedBadge;

  protected MembershipBinding(@Nullable Object bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    chooseHeading = Views.req(root, R.id.choose_heading);
    closeButton = Views.req(root, R.id.close_button);
    titleText = Views.req(root, R.id.title_text);
    coverImage = Views.req(root, R.id.cover_image);
    benefitsList = Views.req(root, R.id.benefits_list);
    peekView = Views.req(root, R.id.peek_view);
    loadingView = Views.req(root, R.id.loading_view);
    contentView = Views.req(root, R.id.content_view);
    annualCard = Views.req(root, R.id.annual_card);
    annualPrice = Views.req(root, R.id.annual_price);
    annualDiscountBadge = Views.req(root, R.id.annual_discount_badge);
    annualDiscountedPrice = Views.req(root, R.id.annual_discounted_price);
    annualTitle = Views.req(root, R.id.annual_title);
    annualPerMonth = Views.req(root, R.id.annual_per_month);
    annualBilled = Views.req(root, R.id.annual_billed);
    annualRecommendedBadge = Views.req(root, R.id.annual_recommended_badge);
    quarterlyCard = Views.req(root, R.id.quarterly_card);
    quarterlyPrice = Views.req(root, R.id.quarterly_price);
    quarterlyDiscountBadge = Views.req(root, R.id.quarterly_discount_badge);
    quarterlyDiscountedPrice = Views.req(root, R.id.quarterly_discounted_price);
    quarterlyTitle = Views.req(root, R.id.quarterly_title);
    quarterlyPerMonth = Views.req(root, R.id.quarterly_per_month);
    quarterlyBilled = Views.req(root, R.id.quarterly_billed);
    quarterlyRecommendedBadge = Views.req(root, R.id.quarterly_recommended_badge);
    monthlyCard = Views.req(root, R.id.monthly_card);
    monthlyPrice = Views.req(root, R.id.monthly_price);
    monthlyDiscountBadge = Views.req(root, R.id.monthly_discount_badge);
    monthlyDiscountedPrice = Views.req(root, R.id.monthly_discounted_price);
    monthlyTitle = Views.req(root, R.id.monthly_title);
    monthlyPerMonth = Views.req(root, R.id.monthly_per_month);
    monthlyBilled = Views.req(root, R.id.monthly_billed);
    monthlyRecommendedBadge = Views.req(root, R.id.monthly_recommended_badge);
  }

  @NonNull
  public static MembershipBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    return DataBindingUtil.inflate(inflater, R.layout.dialog_membership, parent, attachToParent);
  }
}
