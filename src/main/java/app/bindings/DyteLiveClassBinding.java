package app.bindings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.spbmacademy.courses.R;

import viewmodels.LiveClassViewModel;

/** Data binding for activity_dyte_live_class: the live-class lobby, with its view model as variable. */
public abstract class DyteLiveClassBinding extends NoVariableBinding {
  public final ImageView coverImage;
  public final View contentLayout;
  public final TextView statusText;
  public final TextView countdownText;
  public final TextView descriptionText;
  @Nullable
  protected LiveClassViewModel mViewmodel;

  protected DyteLiveClassBinding(@Nullable Object bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    coverImage = required(root, R.id.cover_image);
    contentLayout = required(root, R.id.content_layout);
    statusText = required(root, R.id.status_text);
    countdownText = required(root, R.id.countdown_text);
    descriptionText = required(root, R.id.description_text);
  }

  /** The layout binds no expression to the model; it is kept for the screen. */
  public void setViewmodel(@Nullable LiveClassViewModel viewmodel) {
    mViewmodel = viewmodel;
  }

  @Nullable
  public LiveClassViewModel getViewmodel() {
    return mViewmodel;
  }
}
