package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/** View binding for activity_course_view_all: a paged course list with category and sub-category chips. */
public final class TorvoBexCourseViewAllBinding implements ViewBinding {
  private final View root;
  public final View backButton;
  public final TextView titleText;
  public final RecyclerView courseRecyclerView;
  public final RecyclerView categoryRecyclerView;
  public final View subCategoryHeader;
  public final RecyclerView subCategoryRecyclerView;
  public final ScrollView scrollView;
  public final SkeletonBinding shimmerLayout;

  private TorvoBexCourseViewAllBinding(View root) {
    this.root = root;
    backButton = Views.req(root, R.id.back_button);
    titleText = Views.req(root, R.id.title_text);
    courseRecyclerView = Views.req(root, R.id.course_recycler_view);
    categoryRecyclerView = Views.req(root, R.id.category_recycler_view);
    subCategoryHeader = Views.req(root, R.id.sub_category_header);
    subCategoryRecyclerView = Views.req(root, R.id.sub_category_recycler_view);
    scrollView = Views.req(root, R.id.scroll_view);
    shimmerLayout = SkeletonBinding.bind(Views.req(root, R.id.shimmer_layout));
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static TorvoBexCourseViewAllBinding inflate(LayoutInflater inflater) {
    return new TorvoBexCourseViewAllBinding(inflater.inflate(R.layout.activity_course_view_all, null, false));
  }
}
