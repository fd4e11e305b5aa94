package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/** View binding for activity_settings: the language picker and the account and legal rows. */
public final class ActivitySettingsBinding implements ViewBinding {
  private final View root;
  public final View languageLayout;
  public final Spinner languageSpinner;
  public final TextView blockedAccountsText;
  public final TextView changePasswordText;
  public final IncludedRowBinding changePasswordDivider;
  public final TextView termsOfUseText;
  public final TextView privacyPolicyText;
  public final ImageView deleteAccountIcon;
  public final TextView deleteAccountText;
  public final IncludedRowBinding deleteAccountDivider;
  public final TextView versionText;

  private ActivitySettingsBinding(View root) {
    this.root = root;
    languageLayout = Views.req(root, R.id.language_layout);
    languageSpinner = Views.req(root, R.id.language_spinner);
    blockedAccountsText = Views.req(root, R.id.txt_blocked_accounts);
    changePasswordText = Views.req(root, R.id.txt_change_password);
    changePasswordDivider = IncludedRowBinding.bind(Views.req(root, R.id.change_password_divider));
    termsOfUseText = Views.req(root, R.id.txt_terms_of_use);
    privacyPolicyText = Views.req(root, R.id.txt_privacy_policy);
    deleteAccountIcon = Views.req(root, R.id.iv_delete_account);
    deleteAccountText = Views.req(root, R.id.txt_delete_account);
    deleteAccountDivider = IncludedRowBinding.bind(Views.req(root, R.id.delete_account_divider));
    versionText = Views.req(root, R.id.txt_settings_version);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static ActivitySettingsBinding inflate(LayoutInflater inflater) {
    return new ActivitySettingsBinding(inflater.inflate(R.layout.activity_settings, null, false));
  }
}
