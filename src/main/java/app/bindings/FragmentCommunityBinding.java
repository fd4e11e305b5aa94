package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds fragment_community. The screen that shows it reads no views through the binding yet. */
public class FragmentCommunityBinding extends NoVariableBinding {
  public FragmentCommunityBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
