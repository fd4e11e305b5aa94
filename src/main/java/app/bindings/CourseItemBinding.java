package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/**
 * View binding for item_store_course. The feed adapters use it as a section (title row, list,
 * loaders, view-all) and CourseListAdapter as a course card (cover, price, badges); the layout
 * holds both parts.
 */
public final class CourseItemBinding implements ViewBinding {
  private final View root;
  // section
  public final LinearLayout sectionContainer;
  public final TitleLayoutBinding titleLayout;
  public final LinearLayout categoryContainer;
  public final LoadingBinding shimmerLayout;
  public final LoadingBinding loadingLayout;
  public final RecyclerView recyclerView;
  public final TextView viewAllText;
  public final Button viewAllButton;
  // card
  public final LinearLayout cardLayout;
  public final LinearLayout cardBackground;
  public final View cover;
  public final ImageView thumbnail;
  public final TextView title;
  public final TextView priceText;
  public final TextView mrpText;
  public final TextView discountText;
  public final TextView discountBadge;
  public final LinearLayout freeTrialLayout;
  public final TextView freeTrialText;
  public final LinearLayout membershipBadge;
  public final TextView membershipText;
  public final TextView userCount;
  public final TextView rating;
  public final TextView flexiblePricing;
  public final TextView publisher;
  public final TextView courseCount;
  public final View divider;
  public final TextView previewLabel;

  private CourseItemBinding(View root) {
    this.root = root;
    sectionContainer = Views.req(root, R.id.section_container);
    titleLayout = TitleLayoutBinding.bind(Views.req(root, R.id.title_layout));
    categoryContainer = Views.req(root, R.id.category_container);
    shimmerLayout = LoadingBinding.bind(Views.req(root, R.id.shimmer_layout));
    loadingLayout = LoadingBinding.bind(Views.req(root, R.id.loading_layout));
    recyclerView = Views.req(root, R.id.recycler_view);
    viewAllText = Views.req(root, R.id.view_all_text);
    viewAllButton = Views.req(root, R.id.view_all_button);
    cardLayout = Views.req(root, R.id.card_layout);
    cardBackground = Views.req(root, R.id.card_background);
    cover = Views.req(root, R.id.cover);
    thumbnail = Views.req(root, R.id.thumbnail);
    title = Views.req(root, R.id.title);
    priceText = Views.req(root, R.id.price_text);
    mrpText = Views.req(root, R.id.mrp_text);
    discountText = Views.req(root, R.id.discount_text);
    discountBadge = Views.req(root, R.id.discount_badge);
    freeTrialLayout = Views.req(root, R.id.free_trial_layout);
    freeTrialText = Views.req(root, R.id.free_trial_text);
    membershipBadge = Views.req(root, R.id.membership_badge);
    membershipText = Views.req(root, R.id.membership_text);
    userCount = Views.req(root, R.id.user_count);
    rating = Views.req(root, R.id.rating);
    flexiblePricing = Views.req(root, R.id.flexible_pricing);
    publisher = Views.req(root, R.id.publisher);
    courseCount = Views.req(root, R.id.course_count);
    divider = Views.req(root, R.id.divider);
    previewLabel = Views.req(root, R.id.preview_label);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static CourseItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    return new CourseItemBinding(Views.inflate(inflater, R.layout.item_store_course, parent, attachToParent));
  }
}
