/*
 * Binds the views of the otp_registration_bottom_sheet layout: two login buttons, a top container
 * and three text views under a CoordinatorLayout root. inflate() builds the tree and passes it to
 * bind(). bind() looks up each child in a fixed order, throws on the first one missing, and
 * otherwise hands all of them to the private constructor. getRoot() returns the CoordinatorLayout.
 */
package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.button.MaterialButton;
import com.spbmacademy.courses.R;

public final class OtpBottomSheetBinding implements androidx.viewbinding.ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Fields are named apart from their ids: emailOtpButton is R.id.btn_login_email_otp,
   * googleButton is R.id.btn_login_google and termsText is R.id.txt_terms_and_privacy.
   */
  @NonNull
  public final MaterialButton emailOtpButton;

  @NonNull
  public final MaterialButton googleButton;

  @NonNull
  public final FrameLayout topContainer;

  @NonNull
  public final AppCompatTextView subTitleText;

  @NonNull
  public final AppCompatTextView termsText;

  @NonNull
  public final AppCompatTextView titleText;

  private OtpBottomSheetBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton emailOtpButton, @NonNull MaterialButton googleButton,
      @NonNull FrameLayout topContainer, @NonNull AppCompatTextView subTitleText,
      @NonNull AppCompatTextView termsText, @NonNull AppCompatTextView titleText) {
    this.rootView = rootView;
    this.emailOtpButton = emailOtpButton;
    this.googleButton = googleButton;
    this.topContainer = topContainer;
    this.subTitleText = subTitleText;
    this.termsText = termsText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OtpBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but attachToRoot false gives the root layout params from parent
    // without attaching it. With attachToParent true, parent must be non-null because addView is
    // called on it.
    View root = inflater.inflate(R.layout.otp_registration_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OtpBottomSheetBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each search, so a break leaves it naming the missing view. For example, if
    // txt_sub_title is absent, the first three lookups succeed, the break fires there, and
    // txt_terms_and_privacy and txt_title are never checked.
    missingId: {
      id = R.id.btn_login_email_otp;
      MaterialButton emailOtpButton = (MaterialButton) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (emailOtpButton == null) {
        break missingId;
      }

      id = R.id.btn_login_google;
      MaterialButton googleButton = (MaterialButton) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (googleButton == null) {
        break missingId;
      }

      id = R.id.top_container;
      FrameLayout topContainer = (FrameLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (topContainer == null) {
        break missingId;
      }

      id = R.id.txt_sub_title;
      AppCompatTextView subTitleText = (AppCompatTextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (subTitleText == null) {
        break missingId;
      }

      id = R.id.txt_terms_and_privacy;
      AppCompatTextView termsText = (AppCompatTextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (termsText == null) {
        break missingId;
      }

      id = R.id.txt_title;
      AppCompatTextView titleText = (AppCompatTextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root is cast directly, so a layout whose root is not a CoordinatorLayout fails with
      // ClassCastException after all six lookups pass.
      return new OtpBottomSheetBinding((CoordinatorLayout) rootView, emailOtpButton, googleButton,
          topContainer, subTitleText, termsText, titleText);
    }
    // Only on failure is the int id turned into its full resource name, which the
    // NullPointerException message then carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
