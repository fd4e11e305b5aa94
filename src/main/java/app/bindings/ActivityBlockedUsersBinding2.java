package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.spbmacademy.courses.R;

/** Binds activity_blocked_users. The layout declares no variables. */
public class ActivityBlockedUsersBinding2 extends ActivityBlockedUsersBinding {
  public ActivityBlockedUsersBinding2(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root, 0, Views.req(root, R.id.back_button), Views.req(root, R.id.title_text),
        Views.req(root, R.id.blocked_users_list), EmptyStateBinding.bind(Views.req(root, R.id.empty_state)));
    setRootTag(root);
  }

  @Override
  protected void executeBindings() {
  }

  @Override
  public void invalidateAll() {
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
