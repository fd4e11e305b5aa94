package bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.spbmacademy.courses.R;

import app.bindings.Views;

/** View binding for item_store_membership: the feed's membership card. */
public final class MembershipBinding implements ViewBinding {
  private final View root;
  public final View membershipCard;
  public final LottieAnimationView animationView;
  public final TextView titleText;
  public final TextView subtitleText;
  public final TextView priceText;

  private MembershipBinding(View root) {
    this.root = root;
    membershipCard = Views.req(root, R.id.membership_card);
    animationView = Views.req(root, R.id.animation_view);
    titleText = Views.req(root, R.id.title_text);
    subtitleText = Views.req(root, R.id.subtitle_text);
    priceText = Views.req(root, R.id.price_text);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static MembershipBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    return new MembershipBinding(Views.inflate(inflater, R.layout.item_store_membership, parent, attachToParent));
  }
}
