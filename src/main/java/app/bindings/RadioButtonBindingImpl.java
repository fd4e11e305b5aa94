/*
 * Concrete binding whose only view, a radio button, comes from slot 0 of a one-slot array filled
 * by mapBindings. It declares no variables or observable fields. The constructor marks it dirty,
 * and executeBindings only clears that mark.
 */
package app.bindings;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;

public class RadioButtonBindingImpl extends RadioButtonBinding {

  /**
   * Null because no view here needs an id lookup; the single slot is filled without one.
   */
  private static final SparseIntArray sViewsWithIds = null;
  @NonNull
  private final AppCompatRadioButton radioButton;

  /**
   * Set to 0x1 by invalidateAll in the constructor and cleared to 0 by executeBindings().
   */
  private long dirtyFlags = -1L;

  public RadioButtonBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 1, null, sViewsWithIds));
  }

  private RadioButtonBindingImpl(final androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        );
    this.radioButton = (androidx.appcompat.widget.AppCompatRadioButton) bindings[0];
    // The tag is cleared once the view has been taken from the mapped array.
    this.radioButton.setTag(null);
    setRootTag(root);
    // Called after radioButton and the root tag are set, since the rebind it requests leads to
    // executeBindings on this object.
    invalidateAll();
  }

  public void invalidateAll() {
    synchronized (this) {
        dirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // No variables are declared, so every id is refused and nothing is kept.
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }


  @Override
  protected void executeBindings() {
    synchronized (this) {
      this.dirtyFlags = 0;
    }
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

}
