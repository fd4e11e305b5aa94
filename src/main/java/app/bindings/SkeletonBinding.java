package app.bindings;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/**
 * View binding for layout_store_skeleton: four placeholder cards shown while a list loads. The
 * course list calls them shimmerItem1..4, the live sessions list firstItem..fourthItem.
 */
public final class SkeletonBinding implements ViewBinding {
  private final View root;
  public final Item shimmerItem1, shimmerItem2, shimmerItem3, shimmerItem4;
  public final Item firstItem, secondItem, thirdItem, fourthItem;

  private SkeletonBinding(View root) {
    this.root = root;
    firstItem = shimmerItem1 = new Item(Views.req(root, R.id.skeleton_item1));
    secondItem = shimmerItem2 = new Item(Views.req(root, R.id.skeleton_item2));
    thirdItem = shimmerItem3 = new Item(Views.req(root, R.id.skeleton_item3));
    fourthItem = shimmerItem4 = new Item(Views.req(root, R.id.skeleton_item4));
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static SkeletonBinding bind(View root) {
    return new SkeletonBinding(root);
  }

  /** One placeholder card. */
  public static final class Item {
    public final ImageView thumbnail;

    Item(ImageView thumbnail) {
      this.thumbnail = thumbnail;
    }
  }
}
