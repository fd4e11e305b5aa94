package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.tabs.TabLayout;
import com.spbmacademy.courses.R;

/** View binding for fragment_course_player (CoursePlayerFragment): the item's title, its tabs and the watch-limit bar. */
public final class ExoPlayerBinding implements ViewBinding {
  public final View rootLayout;
  public final TextView itemTitleText;
  public final View tabsContainer;
  public final TabLayout tabLayout;
  public final ViewPager viewPager;
  public final TextView helpText;
  public final View watchLimitLayout;
  public final LinearProgressIndicator watchProgressIndicator;
  public final TextView watchTimeLeftText;
  public final TextView watchLimitText;

  private ExoPlayerBinding(View root) {
    rootLayout = root;
    itemTitleText = Views.req(root, R.id.item_title_text);
    tabsContainer = Views.req(root, R.id.tabs_container);
    tabLayout = Views.req(root, R.id.tab_layout);
    viewPager = Views.req(root, R.id.view_pager);
    helpText = Views.req(root, R.id.help_text);
    watchLimitLayout = Views.req(root, R.id.watch_limit_layout);
    watchProgressIndicator = Views.req(root, R.id.watch_progress_indicator);
    watchTimeLeftText = Views.req(root, R.id.watch_time_left_text);
    watchLimitText = Views.req(root, R.id.watch_limit_text);
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }

  public static ExoPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    return new ExoPlayerBinding(Views.inflate(inflater, R.layout.fragment_course_player, parent, attachToParent));
  }
}
