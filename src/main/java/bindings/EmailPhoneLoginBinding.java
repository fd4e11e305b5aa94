package bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.spbmacademy.courses.R;

/** View binding for activity_email_phone_login; every view is required. */
public final class EmailPhoneLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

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

  private EmailPhoneLoginBinding(@NonNull ScrollView rootView, @NonNull ImageButton backButton,
      @NonNull TextView titleText, @NonNull TextInputLayout nameLayout,
      @NonNull TextInputEditText nameInput, @NonNull TextInputLayout loginIdLayout,
      @NonNull TextInputEditText loginIdInput, @NonNull Button sendCodeButton,
      @NonNull TextInputLayout otpLayout, @NonNull TextInputEditText otpInput,
      @NonNull Button verifyButton, @NonNull TextView resendText,
      @NonNull LoadingProgressBinding loading) {
    this.rootView = rootView;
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

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static EmailPhoneLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EmailPhoneLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_email_phone_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EmailPhoneLoginBinding bind(@NonNull View rootView) {
    return new EmailPhoneLoginBinding((ScrollView) rootView,
        required(rootView, R.id.back_button), required(rootView, R.id.title_text),
        required(rootView, R.id.name_layout), required(rootView, R.id.name_input),
        required(rootView, R.id.login_id_layout), required(rootView, R.id.login_id_input),
        required(rootView, R.id.send_code_button), required(rootView, R.id.otp_layout),
        required(rootView, R.id.otp_input), required(rootView, R.id.verify_button),
        required(rootView, R.id.resend_text),
        LoadingProgressBinding.bind(required(rootView, R.id.loading)));
  }

  private static <T extends View> T required(View rootView, int id) {
    T view = rootView.findViewById(id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: "
          + rootView.getResources().getResourceName(id));
    }
    return view;
  }
}
