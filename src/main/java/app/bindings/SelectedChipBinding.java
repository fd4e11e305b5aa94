package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/**
 * View binding for item_category_chip. The chip adapters call its parts chipContainer and
 * tvChipTitle, the course list screen chipLayout and chipText: the same two views.
 */
public class SelectedChipBinding implements ViewBinding {
  private final View root;
  public final LinearLayout chipContainer;
  public final LinearLayout chipLayout;
  public final TextView tvChipTitle;
  public final TextView chipText;

  SelectedChipBinding(View root) {
    this.root = root;
    chipContainer = chipLayout = Views.req(root, R.id.chip_container);
    tvChipTitle = chipText = Views.req(root, R.id.tv_chip_title);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static SelectedChipBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    return new SelectedChipBinding(Views.inflate(inflater, R.layout.item_category_chip, parent, attachToParent));
  }
}
