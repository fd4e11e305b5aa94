package bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.spbmacademy.courses.R;

import app.bindings.Views;
import databinding.StoreOverlayBinding;
import me.relex.circleindicator.CircleIndicator;

/**
 * View binding for item_store_carousel: the feed's head (welcome text, offers slider) and its
 * no-courses state, which is the store's empty overlay.
 */
public final class StoreCarouselBinding extends StoreOverlayBinding {
  private final View root;
  public final NoContent layoutNoContent;
  public final Header headerLayout;
  public final View offersLayout;
  public final ViewPager storeOffersPager;
  public final CircleIndicator dotsIndicator;

  private StoreCarouselBinding(View root, NoContent noContent) {
    super(noContent);
    this.root = root;
    layoutNoContent = noContent;
    headerLayout = new Header(Views.req(root, R.id.header_layout));
    offersLayout = Views.req(root, R.id.offers_layout);
    storeOffersPager = Views.req(root, R.id.store_offers_pager);
    dotsIndicator = Views.req(root, R.id.dots_indicator);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static StoreCarouselBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = Views.inflate(inflater, R.layout.item_store_carousel, parent, attachToParent);
    return new StoreCarouselBinding(root, new NoContent(Views.req(root, R.id.layout_no_content)));
  }

  public static final class NoContent implements ViewBinding {
    private final View root;
    public final TextView subHeading;

    NoContent(View root) {
      this.root = root;
      subHeading = Views.req(root, R.id.sub_heading);
    }

    @Override
    @NonNull
    public View getRoot() {
      return root;
    }
  }

  public static final class Header {
    public final TextView welcomeText;

    Header(View root) {
      welcomeText = Views.req(root, R.id.welcome_text);
    }
  }
}
