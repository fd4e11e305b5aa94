package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.spbmacademy.courses.R;

/** View binding for item_category_chip in the sub-category row. */
public final class CategoryChipBinding extends SelectedChipBinding {
  private CategoryChipBinding(View root) {
    super(root);
  }

  public static CategoryChipBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    return new CategoryChipBinding(Views.inflate(inflater, R.layout.item_category_chip, parent, attachToParent));
  }
}
