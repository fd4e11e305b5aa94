package app.bindings;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.spbmacademy.courses.R;

/** Binds item_membership_checklist: one benefit of a membership. */
public class ItemMembershipChecklistBinding extends NoVariableBinding {
  @NonNull
  public final TextView benefitText;

  public ItemMembershipChecklistBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    benefitText = required(root, R.id.benefit_text);
  }
}
