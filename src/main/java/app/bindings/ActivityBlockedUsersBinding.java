package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.spbmacademy.courses.R;

/** Data binding for activity_blocked_users: the title bar, the list and its empty state. */
public abstract class ActivityBlockedUsersBinding extends ViewDataBinding {
  @NonNull
  public final ImageView backButton;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final RecyclerView blockedUsersRecyclerView;

  @NonNull
  public final EmptyStateBinding emptyState;

  protected ActivityBlockedUsersBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView backButton, TextView titleText, RecyclerView blockedUsersRecyclerView,
      EmptyStateBinding emptyState) {
    super(_bindingComponent, _root, _localFieldCount);
    this.backButton = backButton;
    this.titleText = titleText;
    this.blockedUsersRecyclerView = blockedUsersRecyclerView;
    this.emptyState = emptyState;
  }

  @NonNull
  public static ActivityBlockedUsersBinding inflate(@NonNull LayoutInflater inflater) {
    // the mapper gives activity_blocked_users its concrete binding, ActivityBlockedUsersBinding2
    return (ActivityBlockedUsersBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_blocked_users,
        null, false, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }
}
