package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/** View binding for item_category_grid: a category of the all-categories grid. */
public final class CategoryItemBinding implements ViewBinding {
  private final View root;
  public final View card;
  public final ImageView coverImage;
  public final TextView title;
  public final TextView courseCount;

  private CategoryItemBinding(View root) {
    this.root = root;
    card = Views.req(root, R.id.card);
    coverImage = Views.req(root, R.id.cover_image);
    title = Views.req(root, R.id.title);
    courseCount = Views.req(root, R.id.course_count);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static CategoryItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    return new CategoryItemBinding(Views.inflate(inflater, R.layout.item_category_grid, parent, attachToParent));
  }
}
