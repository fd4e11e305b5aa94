package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/** View binding for activity_all_category_view_all: the categories grid over all courses. */
public final class AllCategoryViewAllBinding implements ViewBinding {
  private final View root;
  public final View backButton;
  public final RecyclerView categoryRecyclerView;
  public final RecyclerView courseRecyclerView;
  public final TitleLayoutBinding titleLayout;
  public final SkeletonBinding shimmerLayout;
  public final ScrollView scrollView;

  private AllCategoryViewAllBinding(View root) {
    this.root = root;
    backButton = Views.req(root, R.id.back_button);
    categoryRecyclerView = Views.req(root, R.id.category_recycler_view);
    courseRecyclerView = Views.req(root, R.id.course_recycler_view);
    titleLayout = TitleLayoutBinding.bind(Views.req(root, R.id.title_layout));
    shimmerLayout = SkeletonBinding.bind(Views.req(root, R.id.shimmer_layout));
    scrollView = Views.req(root, R.id.scroll_view);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static AllCategoryViewAllBinding inflate(LayoutInflater inflater) {
    return new AllCategoryViewAllBinding(inflater.inflate(R.layout.activity_all_category_view_all, null, false));
  }
}
