package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/** View binding for item_store_generic: the empty row of an unknown feed type. */
public final class GenericItemBinding implements ViewBinding {
  private final View root;

  private GenericItemBinding(View root) {
    this.root = root;
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static GenericItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    return new GenericItemBinding(Views.inflate(inflater, R.layout.item_store_generic, parent, attachToParent));
  }
}
