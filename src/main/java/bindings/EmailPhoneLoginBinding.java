package bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.spbmacademy.courses.R;

import app.bindings.NoVariableBinding;

/** Data binding for activity_email_phone_login; ActivityEmailPhoneLoginBinding finds the views. */
public abstract class EmailPhoneLoginBinding extends NoVariableBinding {
  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextInputLayout nameLayout;

  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final TextInputLayout loginIdLayout;

  @NonNull
  public final TextInputEditText loginIdInput;

  @NonNull
  public final Button sendCodeButton;

  @NonNull
  public final TextInputLayout otpLayout;

  @NonNull
  public final TextInputEditText otpInput;

  @NonNull
  public final Button verifyButton;

  @NonNull
  public final TextView resendText;

  @NonNull
  public final LoadingProgressBinding loading;

  protected EmailPhoneLoginBinding(@Nullable Object bindingComponent, @NonNull View root,
      @NonNull ImageButton backButton,
      @NonNull TextView titleText, @NonNull TextInputLayout nameLayout,
      @NonNull TextInputEditText nameInput, @NonNull TextInputLayout loginIdLayout,
      @NonNull TextInputEditText loginIdInput, @NonNull Button sendCodeButton,
      @NonNull TextInputLayout otpLayout, @NonNull TextInputEditText otpInput,
      @NonNull Button verifyButton, @NonNull TextView resendText,
      @NonNull LoadingProgressBinding loading) {
    super(bindingComponent, root);
    this.backButton = backButton;
    this.titleText = titleText;
    this.nameLayout = nameLayout;
    this.nameInput = nameInput;
    this.loginIdLayout = loginIdLayout;
    this.loginIdInput = loginIdInput;
    this.sendCodeButton = sendCodeButton;
    this.otpLayout = otpLayout;
    this.otpInput = otpInput;
    this.verifyButton = verifyButton;
    this.resendText = resendText;
    this.loading = loading;
  }

  @NonNull
  public static EmailPhoneLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EmailPhoneLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return DataBindingUtil.inflate(inflater, R.layout.activity_email_phone_login, parent, attachToParent);
  }
}
