package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds fragment_community_locked, the Chat tab before the user joins a community. */
public class FragmentCommunityLockedBinding extends CommunityLockedBinding {
  public FragmentCommunityLockedBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
