package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/** View binding for item_filter: one active filter of the library's course list. */
public final class FilterItemBinding implements ViewBinding {
  private final View root;
  public final TextView tvFilterName;

  private FilterItemBinding(View root) {
    this.root = root;
    tvFilterName = Views.req(root, R.id.tv_filter_name);
  }

  public static FilterItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    return new FilterItemBinding(Views.inflate(inflater, R.layout.item_filter, parent, attachToParent));
  }

  @NonNull
  @Override
  public View getRoot() {
    return root;
  }
}
