package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/** View binding for layout_store_loading: a loading row (spinner). */
public final class LoadingBinding implements ViewBinding {
  private final View root;
  public final LinearLayout loadingContainer;

  private LoadingBinding(View root) {
    this.root = root;
    loadingContainer = Views.req(root, R.id.loading_container);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static LoadingBinding bind(View root) {
    return new LoadingBinding(root);
  }

  public static LoadingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    return bind(Views.inflate(inflater, R.layout.layout_store_loading, parent, attachToParent));
  }
}
