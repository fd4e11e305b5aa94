package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/** View binding for item_store_package: a package card with its first two courses. */
public final class PackageItemBinding implements ViewBinding {
  private final View root;
  public final View cardContainer;
  public final TextView tvTitle;
  public final TextView tvPrice;
  public final TextView tvMrp;
  public final TextView tvDiscount;
  public final TextView tvTaxLabel;
  public final TextView tvUserCount;
  public final TextView tvRating;
  public final TextView tvCoursesCount;
  public final TextView tvMoreCourses;
  public final ImageView ivFirstCourse;
  public final TextView tvFirstCourseTitle;
  public final ImageView ivSecondCourse;
  public final TextView tvSecondCourseTitle;

  private PackageItemBinding(View root) {
    this.root = root;
    cardContainer = Views.req(root, R.id.card_container);
    tvTitle = Views.req(root, R.id.tv_title);
    tvPrice = Views.req(root, R.id.tv_price);
    tvMrp = Views.req(root, R.id.tv_mrp);
    tvDiscount = Views.req(root, R.id.tv_discount);
    tvTaxLabel = Views.req(root, R.id.tv_tax_label);
    tvUserCount = Views.req(root, R.id.tv_user_count);
    tvRating = Views.req(root, R.id.tv_rating);
    tvCoursesCount = Views.req(root, R.id.tv_courses_count);
    tvMoreCourses = Views.req(root, R.id.tv_more_courses);
    ivFirstCourse = Views.req(root, R.id.iv_first_course);
    tvFirstCourseTitle = Views.req(root, R.id.tv_first_course_title);
    ivSecondCourse = Views.req(root, R.id.iv_second_course);
    tvSecondCourseTitle = Views.req(root, R.id.tv_second_course_title);
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static PackageItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    return new PackageItemBinding(Views.inflate(inflater, R.layout.item_store_package, parent, attachToParent));
  }
}
