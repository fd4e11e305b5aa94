package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

import app.bindings.Views;

/** View binding for fragment_store: the Store tab's bar, search, membership banner and feed. */
public final class FragmentStoreBinding implements ViewBinding {
  private final View root;
  public final View ivMenu;
  public final View ivSearch;
  public final View ivNotification;
  public final TextView tvCartCount;
  public final View searchContainer;
  public final AutoCompleteTextView actvSearch;
  public final View ivClearSearch;
  public final View membershipBanner;
  public final TextView tvMembershipMessage;
  public final Button btnRenew;
  public final RecyclerView rvStoreFeed;
  public final Guest layoutGuest;

  private FragmentStoreBinding(View root) {
    this.root = root;
    ivMenu = Views.req(root, R.id.iv_menu);
    ivSearch = Views.req(root, R.id.iv_search);
    ivNotification = Views.req(root, R.id.iv_notification);
    tvCartCount = Views.req(root, R.id.tv_cart_count);
    searchContainer = Views.req(root, R.id.search_container);
    actvSearch = Views.req(root, R.id.actv_search);
    ivClearSearch = Views.req(root, R.id.iv_clear_search);
    membershipBanner = Views.req(root, R.id.membership_banner);
    tvMembershipMessage = Views.req(root, R.id.tv_membership_message);
    btnRenew = Views.req(root, R.id.btn_renew);
    rvStoreFeed = Views.req(root, R.id.rv_store_feed);
    layoutGuest = new Guest(Views.req(root, R.id.layout_guest));
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static FragmentStoreBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    return new FragmentStoreBinding(Views.inflate(inflater, R.layout.fragment_store, parent, attachToParent));
  }

  /** The welcome shown instead of the feed when there is no connection. */
  public static final class Guest {
    public final View root;
    public final Welcome layoutWelcome;

    Guest(View root) {
      this.root = root;
      layoutWelcome = new Welcome(Views.req(root, R.id.tv_welcome));
    }
  }

  public static final class Welcome {
    public final TextView tvWelcome;

    Welcome(TextView tvWelcome) {
      this.tvWelcome = tvWelcome;
    }
  }
}
