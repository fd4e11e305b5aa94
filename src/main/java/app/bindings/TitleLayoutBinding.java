package app.bindings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/** View binding for layout_store_title: a feed section's title row. */
public final class TitleLayoutBinding implements ViewBinding {
  private final View root;
  public final TextView tvTitle;
  public final ImageView ivIcon;
  public final TextView titleBadge;
  public final ImageView viewMoreIcon;

  private TitleLayoutBinding(View root) {
    this.root = root;
    tvTitle = Views.req(root, R.id.tv_title);
    ivIcon = Views.req(root, R.id.iv_icon);
    titleBadge = Views.req(root, R.id.title_badge);
    viewMoreIcon = Views.req(root, R.id.view_more_icon);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static TitleLayoutBinding bind(View root) {
    return new TitleLayoutBinding(root);
  }
}
