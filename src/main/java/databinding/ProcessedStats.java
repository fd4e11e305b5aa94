package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.spbmacademy.courses.R;

import app.bindings.LoadingBinding;
import app.bindings.Views;
import me.relex.circleindicator.CircleIndicator;

/** View binding for activity_live_session_landing: one live session's page. */
public final class ProcessedStats implements ViewBinding {
  private final View root;
  public final SwipeRefreshLayout swipeRefresh;
  public final LoadingBinding loadingLayout;
  public final View backBtn;
  public final View coverCard;
  public final ImageView coverImage;
  public final Chip genericChip;
  public final View tooltipAnchor;
  public final TextView titleText;
  public final View scheduleLayout;
  public final TextView dateText;
  public final TextView timeText;
  public final TextView registeredLabel;
  public final View priceLayout;
  public final TextView priceLabel;
  public final TextView mrpText;
  public final TextView discountText;
  public final TextView aboutLabel;
  public final WebView txtDescription;
  public final TextView outcomeLabel;
  public final RecyclerView outcomesList;
  public final TextView testimonialsLabel;
  public final ViewPager testimonialSlider;
  public final CircleIndicator testimonialsIndicator;
  public final TextView hostsLabel;
  public final ViewPager hostsSlider;
  public final CircleIndicator hostsIndicator;
  public final View bottomLayout;
  public final TextView hurryUpLabel;
  public final MaterialButton registerBtn;

  private ProcessedStats(View root) {
    this.root = root;
    swipeRefresh = Views.req(root, R.id.swipe_refresh);
    loadingLayout = LoadingBinding.bind(Views.req(root, R.id.loading_layout));
    backBtn = Views.req(root, R.id.back_btn);
    coverCard = Views.req(root, R.id.cover_card);
    coverImage = Views.req(root, R.id.cover_image);
    genericChip = Views.req(root, R.id.generic_chip);
    tooltipAnchor = Views.req(root, R.id.tooltip_anchor);
    titleText = Views.req(root, R.id.title_text);
    scheduleLayout = Views.req(root, R.id.schedule_layout);
    dateText = Views.req(root, R.id.date_text);
    timeText = Views.req(root, R.id.time_text);
    registeredLabel = Views.req(root, R.id.registered_label);
    priceLayout = Views.req(root, R.id.price_layout);
    priceLabel = Views.req(root, R.id.price_label);
    mrpText = Views.req(root, R.id.mrp_text);
    discountText = Views.req(root, R.id.discount_text);
    aboutLabel = Views.req(root, R.id.about_label);
    txtDescription = Views.req(root, R.id.txt_description);
    outcomeLabel = Views.req(root, R.id.outcome_label);
    outcomesList = Views.req(root, R.id.outcomes_list);
    testimonialsLabel = Views.req(root, R.id.testimonials_label);
    testimonialSlider = Views.req(root, R.id.testimonial_slider);
    testimonialsIndicator = Views.req(root, R.id.testimonials_indicator);
    hostsLabel = Views.req(root, R.id.hosts_label);
    hostsSlider = Views.req(root, R.id.hosts_slider);
    hostsIndicator = Views.req(root, R.id.hosts_indicator);
    bottomLayout = Views.req(root, R.id.bottom_layout);
    hurryUpLabel = Views.req(root, R.id.hurry_up_label);
    registerBtn = Views.req(root, R.id.register_btn);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static ProcessedStats inflate(@NonNull LayoutInflater inflater) {
    return new ProcessedStats(inflater.inflate(R.layout.activity_live_session_landing, null, false));
  }
}
