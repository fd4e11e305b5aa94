package app.bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import bindings.EmailPhoneLoginBinding;
import bindings.LoadingProgressBinding;
import com.spbmacademy.courses.R;

/** Binds activity_email_phone_login; every view is required. */
public class ActivityEmailPhoneLoginBinding extends EmailPhoneLoginBinding {
  public ActivityEmailPhoneLoginBinding(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    super(bindingComponent, root,
        required(root, R.id.back_button), required(root, R.id.title_text),
        required(root, R.id.name_layout), required(root, R.id.name_input),
        required(root, R.id.login_id_layout), required(root, R.id.login_id_input),
        required(root, R.id.send_code_button), required(root, R.id.otp_layout),
        required(root, R.id.otp_input), required(root, R.id.verify_button),
        required(root, R.id.resend_text),
        LoadingProgressBinding.bind(required(root, R.id.loading)));
  }
}
