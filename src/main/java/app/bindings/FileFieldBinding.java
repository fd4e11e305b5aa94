package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.*;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.spbmacademy.courses.R;

/** Data binding for item_field_upload_image: an image field of the billing form (tap to pick, crop and upload). */
public abstract class FileFieldBinding extends NoVariableBinding {
  public final TextView label;
  public final com.google.android.material.card.MaterialCardView card;
  public final androidx.appcompat.widget.AppCompatTextView placeholder;
  public final ImageView iconView;
  public final androidx.appcompat.widget.AppCompatImageView uploadImageView;

  protected FileFieldBinding(@Nullable Object bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    label = Views.req(root, R.id.label);
    card = Views.req(root, R.id.card);
    placeholder = Views.req(root, R.id.placeholder);
    iconView = Views.req(root, R.id.icon_view);
    uploadImageView = Views.req(root, R.id.upload_image_view);
  }

  public static FileFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return DataBindingUtil.inflate(inflater, R.layout.item_field_upload_image, null, false);
  }
}
