package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binds fragment_already_enrolled. */
public class FragmentAlreadyEnrolledBinding2 extends FragmentAlreadyEnrolledBinding {
  public FragmentAlreadyEnrolledBinding2(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
  }
}
