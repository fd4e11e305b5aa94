package bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.spbmacademy.courses.R;

import app.bindings.NoVariableBinding;

/** Data binding for activity_create_new_account; ActivityCreateNewAccountBinding finds the views. */
public abstract class CreateNewAccountBinding extends NoVariableBinding {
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

  protected CreateNewAccountBinding(@Nullable Object bindingComponent, @NonNull View root,
      @NonNull ImageButton backButton,
      @NonNull TextInputLayout nameLayout, @NonNull TextInputEditText nameInput,
      @NonNull TextInputLayout emailLayout, @NonNull TextInputEditText emailInput,
      @NonNull TextInputLayout passwordLayout, @NonNull TextInputEditText passwordInput,
      @NonNull TextInputLayout referralLayout, @NonNull TextInputEditText referralInput,
      @NonNull CheckBox marketingConsent, @NonNull Button submitButton,
      @NonNull LoadingProgressBinding loading) {
    super(bindingComponent, root);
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

  @NonNull
  public static CreateNewAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CreateNewAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return DataBindingUtil.inflate(inflater, R.layout.activity_create_new_account, parent, attachToParent);
  }
}
