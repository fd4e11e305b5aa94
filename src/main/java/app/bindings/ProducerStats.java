package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/** View binding for activity_live_sessions_post_payment: log in by phone or email code after paying. */
public final class ProducerStats implements ViewBinding {
  private final View root;
  public final View loginButton;
  public final View emailOtpLoginButton;
  public final TextView termsText;

  private ProducerStats(View root) {
    this.root = root;
    loginButton = Views.req(root, R.id.login_button);
    emailOtpLoginButton = Views.req(root, R.id.email_otp_login_button);
    termsText = Views.req(root, R.id.terms_text);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static ProducerStats inflate(@NonNull LayoutInflater inflater) {
    return new ProducerStats(inflater.inflate(R.layout.activity_live_sessions_post_payment, null, false));
  }
}
