/*
 * Concrete binding for the menu layout. Its public constructor runs mapBindings over the root to
 * fill a 36-slot view array. The private constructor passes slots to MoreMenuBinding in parameter
 * order, binds included rows, clears view tags, tags the root and marks the binding dirty. The
 * layout declares no variables or observable fields, so setVariable and onFieldChange decline
 * everything and executeBindings only resets dirtyFlags, which hasPendingBindings reads under the
 * same lock.
 */
package app.bindings;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.spbmacademy.courses.R;

public class MoreMenuBindingImpl extends MoreMenuBinding {
  // Maps view ids to their index in the bindings array
  private static final SparseIntArray sViewsWithIds;
  static {
    // Slots 0 to 11 and 14 to 17 are not listed here, so mapBindings has to place those views
    // without this id map. The highest listed slot is 35 (txt_version), which is why the array
    // below has 36 slots.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.faq_divider, 12);
    sViewsWithIds.put(R.id.contact_us_divider, 13);
    sViewsWithIds.put(R.id.txt_name, 18);
    sViewsWithIds.put(R.id.ib_insta, 19);
    sViewsWithIds.put(R.id.ib_facebook, 20);
    sViewsWithIds.put(R.id.ib_twitter, 21);
    sViewsWithIds.put(R.id.ib_youtube, 22);
    sViewsWithIds.put(R.id.ib_linkedin, 23);
    sViewsWithIds.put(R.id.txt_blog, 24);
    sViewsWithIds.put(R.id.txt_custom_tab, 25);
    sViewsWithIds.put(R.id.txt_about_us, 26);
    sViewsWithIds.put(R.id.txt_faq, 27);
    sViewsWithIds.put(R.id.txt_contact_us, 28);
    sViewsWithIds.put(R.id.txt_become_affiliate, 29);
    sViewsWithIds.put(R.id.txt_chat_with_us, 30);
    sViewsWithIds.put(R.id.txt_chat_with_kakao, 31);
    sViewsWithIds.put(R.id.txt_rate_us_on_play_store, 32);
    sViewsWithIds.put(R.id.progress_bar, 33);
    sViewsWithIds.put(R.id.btn_switch_website, 34);
    sViewsWithIds.put(R.id.txt_version, 35);
  }
  @NonNull
  private final RelativeLayout rootLayout;
  @NonNull
  private final LinearLayoutCompat contentLayout;
  /**
   * Included rows come from slots 9, 10, 11 and 14 to 17. Each is null when mapBindings left its
   * slot empty.
   */
  @Nullable
  private final IncludedRowBinding firstRow;
  @Nullable
  private final IncludedRowBinding secondRow;
  @Nullable
  private final IncludedRowBinding thirdRow;
  @Nullable
  private final IncludedRowBinding fourthRow;
  @Nullable
  private final IncludedRowBinding fifthRow;
  @Nullable
  private final IncludedRowBinding sixthRow;
  @Nullable
  private final IncludedRowBinding seventhRow;
  /**
   * Starts with every bit set (-1L); the constructor's call to invalidateAll lowers it to
   * 0x1, so only bit 0 is used afterwards.
   */
  private long dirtyFlags = -1L;

  public MoreMenuBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 36 must exceed every slot in sViewsWithIds. Mapping a new view at slot 36 would need this
    // size raised, or its read would fall outside the array.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 36, null, sViewsWithIds));
  }

  private MoreMenuBindingImpl(final androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Each cast reads the slot that sViewsWithIds or mapBindings assigned. For example,
    // switchWebsiteButton receives bindings[34], the slot mapped from R.id.btn_switch_website. The
    // two IncludedRowBinding arguments are bound only when their slot is non-null.
    super(bindingComponent, root, 0
        , (com.google.android.material.button.MaterialButton) bindings[34]
        , (bindings[13] != null) ? IncludedRowBinding.bind((View) bindings[13]) : null
        , (bindings[12] != null) ? IncludedRowBinding.bind((View) bindings[12]) : null
        , (androidx.appcompat.widget.AppCompatImageButton) bindings[20]
        , (androidx.appcompat.widget.AppCompatImageButton) bindings[19]
        , (androidx.appcompat.widget.AppCompatImageButton) bindings[23]
        , (androidx.appcompat.widget.AppCompatImageButton) bindings[21]
        , (androidx.appcompat.widget.AppCompatImageButton) bindings[22]
        , (androidx.appcompat.widget.LinearLayoutCompat) bindings[4]
        , (androidx.appcompat.widget.LinearLayoutCompat) bindings[5]
        , (androidx.appcompat.widget.LinearLayoutCompat) bindings[2]
        , (androidx.appcompat.widget.LinearLayoutCompat) bindings[7]
        , (androidx.appcompat.widget.LinearLayoutCompat) bindings[6]
        , (androidx.appcompat.widget.LinearLayoutCompat) bindings[3]
        , (androidx.appcompat.widget.LinearLayoutCompat) bindings[8]
        , (android.widget.ProgressBar) bindings[33]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[26]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[29]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[24]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[31]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[30]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[28]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[25]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[27]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[18]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[32]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[35]
        );
    this.accountLayout.setTag(null);
    this.supportLayout.setTag(null);
    this.socialLayout.setTag(null);
    this.legalLayout.setTag(null);
    this.helpLayout.setTag(null);
    this.appLayout.setTag(null);
    this.versionLayout.setTag(null);
    // Root and content layouts are held only in this subclass, read from slots 0 and 1.
    this.rootLayout = (android.widget.RelativeLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.contentLayout = (androidx.appcompat.widget.LinearLayoutCompat) bindings[1];
    this.contentLayout.setTag(null);
    this.firstRow = (bindings[9] != null) ? IncludedRowBinding.bind((View) bindings[9]) : null;
    this.secondRow = (bindings[10] != null) ? IncludedRowBinding.bind((View) bindings[10]) : null;
    this.thirdRow = (bindings[11] != null) ? IncludedRowBinding.bind((View) bindings[11]) : null;
    this.fourthRow = (bindings[14] != null) ? IncludedRowBinding.bind((View) bindings[14]) : null;
    this.fifthRow = (bindings[15] != null) ? IncludedRowBinding.bind((View) bindings[15]) : null;
    this.sixthRow = (bindings[16] != null) ? IncludedRowBinding.bind((View) bindings[16]) : null;
    this.seventhRow = (bindings[17] != null) ? IncludedRowBinding.bind((View) bindings[17]) : null;
    // Links this binding to the root view so it can be found again from that view.
    setRootTag(root);
    // Runs last, after every field is set, because the rebind it requests leads to executeBindings
    // on this object.
    invalidateAll();
  }

  public void invalidateAll() {
    // Written under this object's monitor, the same lock executeBindings() and
    // hasPendingBindings() take, so the flag is set, cleared and read consistently across threads.
    synchronized (this) {
        dirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // No variables are declared, so every variable id is refused and nothing is stored.
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // The observed-field count passed to super is 0, so no field change ever asks for a rebind.
    return false;
  }


  @Override
  protected void executeBindings() {
    // There are no binding expressions to apply, so running the bindings only clears the pending
    // state.
    synchronized (this) {
      this.dirtyFlags = 0;
    }
  }

  @Override
  public boolean hasPendingBindings() {
    // Returns true from construction until the first executeBindings, and again after each
    // invalidateAll.
    synchronized (this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

}
