package app.bindings;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;

public class RadioButtonBindingImpl extends RadioButtonBinding {

  /**
   * No views are mapped by id; the root radio button fills slot 0 alone, so the slot count passed
   * below is 1.
   */
  private static final SparseIntArray sViewsWithIds = null;
  @NonNull
  private final AppCompatRadioButton radioButton;

  /**
   * Set to 0x1 by markAllFieldsDirty in the constructor and cleared to 0 by l().
   */
  private long dirtyFlags = -1L;

  public RadioButtonBindingImpl(@NonNull androidx.databinding.e_2 bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, u(bindingComponent, root, 1, null, sViewsWithIds));
  }

  private RadioButtonBindingImpl(final androidx.databinding.e_2 bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        );
    this.radioButton = (androidx.appcompat.widget.AppCompatRadioButton) bindings[0];
    this.radioButton.setTag(null);
    B(root);
    markAllFieldsDirty();
  }

  public void markAllFieldsDirty() {
    synchronized (this) {
        dirtyFlags = 0x1L;
    }
    z();
  }

  @Override
  protected boolean v(int localFieldId, Object object, int fieldId) {
    return false;
  }


  @Override
  protected void l() {
    synchronized (this) {
      this.dirtyFlags = 0;
    }
  }

  @Override
  public boolean q() {
    synchronized (this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

}
