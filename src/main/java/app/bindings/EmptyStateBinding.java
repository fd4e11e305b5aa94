package app.bindings;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/** View binding for a list's empty state: a message, shown when the list has nothing. */
public final class EmptyStateBinding implements ViewBinding {
  public final View emptyView;
  public final TextView emptyMessage;

  private EmptyStateBinding(View root) {
    emptyView = root;
    emptyMessage = Views.req(root, R.id.empty_message);
  }

  @Override
  @NonNull
  public View getRoot() {
    return emptyView;
  }

  public static EmptyStateBinding bind(View root) {
    return new EmptyStateBinding(root);
  }
}
