package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds activity_blocked_users. The screen that shows it reads no views through the binding yet. */
public class ActivityBlockedUsersBinding2 extends NoVariableBinding {
  public ActivityBlockedUsersBinding2(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
