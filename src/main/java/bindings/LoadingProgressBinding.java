package bindings;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/** View binding for layout_loading_progress: a centred progress bar. */
public final class LoadingProgressBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar progress;

  private LoadingProgressBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.progress = progress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingProgressBinding bind(@NonNull View rootView) {
    ProgressBar progress = rootView.findViewById(R.id.progress);
    if (progress == null) {
      throw new NullPointerException("Missing required view with ID: "
          + rootView.getResources().getResourceName(R.id.progress));
    }
    return new LoadingProgressBinding((FrameLayout) rootView, progress);
  }
}
