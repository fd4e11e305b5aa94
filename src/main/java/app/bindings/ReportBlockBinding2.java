/*
 * Abstract data-binding base for the activity_report_block layout, exposing its close and back
 * buttons, a list and two text views. The static inflate methods build the layout through
 * ViewDataBinding.inflateInternal and cast the result back to this type. The one-argument form
 * supplies the default binding component.
 */
package app.bindings;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.spbmacademy.courses.R;

public abstract class ReportBlockBinding2 extends ViewDataBinding {
  @NonNull
  public final MaterialButton closeButton;

  @NonNull
  public final AppCompatImageButton backButton;

  @NonNull
  public final RecyclerView blockList;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final AppCompatTextView messageText;

  protected ReportBlockBinding2(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton closeButton, AppCompatImageButton backButton, RecyclerView blockList,
      AppCompatTextView titleText, AppCompatTextView messageText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.closeButton = closeButton;
    this.backButton = backButton;
    this.blockList = blockList;
    this.titleText = titleText;
    this.messageText = messageText;
  }

  @NonNull
  public static ReportBlockBinding2 inflate(@NonNull LayoutInflater inflater) {
    // Delegates to the deprecated overload with DataBindingUtil's default component, so both paths
    // share one inflation call.
    return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ReportBlockBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and attach false, so the view comes back detached. The cast requires
    // the binding made for activity_report_block to be a subclass of this class, or a
    // ClassCastException follows.
    return (ReportBlockBinding2) ViewDataBinding.inflateInternal(inflater, R.layout.activity_report_block, null,
        false, component);
  }
}
