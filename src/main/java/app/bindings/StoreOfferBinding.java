package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/** View binding for item_store_offer: one image of the offers slider. */
public final class StoreOfferBinding implements ViewBinding {
  private final View root;
  public final ImageView offerImage;

  private StoreOfferBinding(View root) {
    this.root = root;
    offerImage = Views.req(root, R.id.offer_image);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static StoreOfferBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    return new StoreOfferBinding(Views.inflate(inflater, R.layout.item_store_offer, parent, attachToParent));
  }
}
