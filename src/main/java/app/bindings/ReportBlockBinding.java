package app.bindings;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.spbmacademy.courses.R;

/** Data binding for dialog_report_block: the icon, title and message of a report or block prompt, and its two buttons. */
public abstract class ReportBlockBinding extends NoVariableBinding {
  @NonNull
  public final ImageView iconImage;
  @NonNull
  public final TextView titleText;
  @NonNull
  public final TextView messageText;
  @NonNull
  public final Button actionButton;
  @NonNull
  public final Button closeButton;

  protected ReportBlockBinding(@Nullable Object bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    iconImage = Views.req(root, R.id.icon_image);
    titleText = Views.req(root, R.id.title_text);
    messageText = Views.req(root, R.id.message_text);
    actionButton = Views.req(root, R.id.action_button);
    closeButton = Views.req(root, R.id.close_button);
  }
}
