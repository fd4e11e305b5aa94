package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/** View binding for confirmation_bottom_sheet: a live session's registration or recording confirmed. */
public final class ConfirmationBottomSheetBinding implements ViewBinding {
  private final View root;
  public final View contentContainer;
  public final View closeButton;
  public final TextView titleText;
  public final TextView subtitleText;
  public final TextView supportingText;
  public final TextView orderIdText;
  public final TextView confirmButton;

  private ConfirmationBottomSheetBinding(View root) {
    this.root = root;
    contentContainer = Views.req(root, R.id.content_container);
    closeButton = Views.req(root, R.id.close_button);
    titleText = Views.req(root, R.id.title_text);
    subtitleText = Views.req(root, R.id.subtitle_text);
    supportingText = Views.req(root, R.id.supporting_text);
    orderIdText = Views.req(root, R.id.order_id_text);
    confirmButton = Views.req(root, R.id.confirm_button);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static ConfirmationBottomSheetBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    return new ConfirmationBottomSheetBinding(Views.inflate(inflater, R.layout.confirmation_bottom_sheet, parent, attachToParent));
  }
}
