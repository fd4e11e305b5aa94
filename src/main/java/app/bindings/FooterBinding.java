package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/** View binding for item_store_footer: the feed's closing promotion. */
public final class FooterBinding implements ViewBinding {
  private final View root;
  public final Button followButton;
  public final ImageView imgProfilePic;
  public final TextView subtitleText;

  private FooterBinding(View root) {
    this.root = root;
    followButton = Views.req(root, R.id.follow_button);
    imgProfilePic = Views.req(root, R.id.img_profile_pic);
    subtitleText = Views.req(root, R.id.subtitle_text);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static FooterBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    return new FooterBinding(Views.inflate(inflater, R.layout.item_store_footer, parent, attachToParent));
  }
}
