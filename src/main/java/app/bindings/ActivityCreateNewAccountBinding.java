package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import bindings.CreateNewAccountBinding;
import bindings.LoadingProgressBinding;
import com.spbmacademy.courses.R;

/** Binds activity_create_new_account; every view is required. */
public class ActivityCreateNewAccountBinding extends CreateNewAccountBinding {
  public ActivityCreateNewAccountBinding(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    super(bindingComponent, root,
        required(root, R.id.back_button), required(root, R.id.name_layout),
        required(root, R.id.name_input), required(root, R.id.email_layout),
        required(root, R.id.email_input), required(root, R.id.password_layout),
        required(root, R.id.password_input), required(root, R.id.referral_layout),
        required(root, R.id.referral_input), required(root, R.id.marketing_consent),
        required(root, R.id.submit_button),
        LoadingProgressBinding.bind(required(root, R.id.loading)));
  }
}
