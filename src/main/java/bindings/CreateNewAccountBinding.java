package bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.spbmacademy.courses.R;

/** View binding for activity_create_new_account; every view is required. */
public final class CreateNewAccountBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final TextInputLayout nameLayout;

  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final TextInputEditText emailInput;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final TextInputLayout referralLayout;

  @NonNull
  public final TextInputEditText referralInput;

  @NonNull
  public final CheckBox marketingConsent;

  @NonNull
  public final Button submitButton;

  @NonNull
  public final LoadingProgressBinding loading;

  private CreateNewAccountBinding(@NonNull ScrollView rootView, @NonNull ImageButton backButton,
      @NonNull TextInputLayout nameLayout, @NonNull TextInputEditText nameInput,
      @NonNull TextInputLayout emailLayout, @NonNull TextInputEditText emailInput,
      @NonNull TextInputLayout passwordLayout, @NonNull TextInputEditText passwordInput,
      @NonNull TextInputLayout referralLayout, @NonNull TextInputEditText referralInput,
      @NonNull CheckBox marketingConsent, @NonNull Button submitButton,
      @NonNull LoadingProgressBinding loading) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.nameLayout = nameLayout;
    this.nameInput = nameInput;
    this.emailLayout = emailLayout;
    this.emailInput = emailInput;
    this.passwordLayout = passwordLayout;
    this.passwordInput = passwordInput;
    this.referralLayout = referralLayout;
    this.referralInput = referralInput;
    this.marketingConsent = marketingConsent;
    this.submitButton = submitButton;
    this.loading = loading;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static CreateNewAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CreateNewAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_create_new_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CreateNewAccountBinding bind(@NonNull View rootView) {
    return new CreateNewAccountBinding((ScrollView) rootView,
        required(rootView, R.id.back_button), required(rootView, R.id.name_layout),
        required(rootView, R.id.name_input), required(rootView, R.id.email_layout),
        required(rootView, R.id.email_input), required(rootView, R.id.password_layout),
        required(rootView, R.id.password_input), required(rootView, R.id.referral_layout),
        required(rootView, R.id.referral_input), required(rootView, R.id.marketing_consent),
        required(rootView, R.id.submit_button),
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
