package app.bindings;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.spbmacademy.courses.R;

/** Binds item_blocked_user: a blocked user's name. */
public class ItemBlockedUserBinding extends NoVariableBinding {
  @NonNull
  public final TextView nameText;

  public ItemBlockedUserBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    nameText = required(root, R.id.txt_blocked_user_name);
  }
}
