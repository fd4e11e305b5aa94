package databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/** The store's empty state over the feed: its layoutEmpty shows when the store has no courses. */
public abstract class StoreOverlayBinding implements ViewBinding {
  @NonNull
  public final ViewBinding layoutEmpty;

  protected StoreOverlayBinding(@NonNull ViewBinding layoutEmpty) {
    this.layoutEmpty = layoutEmpty;
  }
}
