package app.bindings;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.spbmacademy.courses.R;

/** Data binding for fragment_library: the Library tab's header and buttons, its tabs or its content frame. */
public abstract class LibraryBinding extends NoVariableBinding {
  @NonNull
  public final TextView titleText;
  @NonNull
  public final View placeholderLayout;
  @NonNull
  public final View contentLayout;
  @NonNull
  public final View headerLayout;
  @NonNull
  public final View tabsLayout;
  @NonNull
  public final TabLayout tabLayout;
  @NonNull
  public final ViewPager viewPager;
  @NonNull
  public final AppCompatImageButton redeemButton;
  @NonNull
  public final AppCompatImageButton searchButton;
  @NonNull
  public final View archiveButton;
  @NonNull
  public final View bookmarksButton;

  protected LibraryBinding(@Nullable Object bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    titleText = Views.req(root, R.id.title_text);
    placeholderLayout = Views.req(root, R.id.placeholder_layout);
    contentLayout = Views.req(root, R.id.content_layout);
    headerLayout = Views.req(root, R.id.header_layout);
    tabsLayout = Views.req(root, R.id.tabs_layout);
    tabLayout = Views.req(root, R.id.tab_layout);
    viewPager = Views.req(root, R.id.view_pager);
    redeemButton = Views.req(root, R.id.redeem_button);
    searchButton = Views.req(root, R.id.search_button);
    archiveButton = Views.req(root, R.id.archive_button);
    bookmarksButton = Views.req(root, R.id.bookmarks_button);
  }
}
