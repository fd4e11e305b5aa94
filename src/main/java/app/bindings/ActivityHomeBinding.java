package app.bindings;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.tabs.TabLayout;
import com.spbmacademy.courses.R;

/** View binding for activity_home: the tabs and their content, and the drawer (fragment_drawer, the more menu). */
public final class ActivityHomeBinding implements ViewBinding {
  private final DrawerLayout root;
  public final DrawerLayout drawerLayout;
  public final TabLayout homeTabs;
  public final View homeContainer;
  public final MoreMenuBinding drawer;

  private ActivityHomeBinding(View root) {
    this.root = this.drawerLayout = (DrawerLayout) root;
    homeTabs = Views.req(root, R.id.home_tabs);
    homeContainer = Views.req(root, R.id.home_container);
    drawer = DataBindingUtil.bind(Views.req(root, R.id.drawer));
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static ActivityHomeBinding inflate(LayoutInflater inflater) {
    return new ActivityHomeBinding(inflater.inflate(R.layout.activity_home, null, false));
  }
}
