package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.spbmacademy.courses.R;

import app.bindings.Views;

/** View binding for activity_checkout_v2_post_payment: the order-success screen. */
public final class CheckoutV2PostPaymentBinding implements ViewBinding {
  private final View root;
  public final TextView keepLearningText;
  public final TextView subTotalText;
  public final TextView receivedText;
  public final TextView orderIdText;
  public final MaterialButton actionButton;

  private CheckoutV2PostPaymentBinding(View root) {
    this.root = root;
    keepLearningText = Views.req(root, R.id.keep_learning_text);
    subTotalText = Views.req(root, R.id.sub_total_text);
    receivedText = Views.req(root, R.id.received_text);
    orderIdText = Views.req(root, R.id.order_id_text);
    actionButton = Views.req(root, R.id.action_button);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static CheckoutV2PostPaymentBinding inflate(LayoutInflater inflater) {
    return new CheckoutV2PostPaymentBinding(inflater.inflate(R.layout.activity_checkout_v2_post_payment, null, false));
  }
}
