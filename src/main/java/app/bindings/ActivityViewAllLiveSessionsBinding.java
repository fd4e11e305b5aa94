package app.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.spbmacademy.courses.R;

/** View binding for activity_view_all_live_sessions: all live sessions, ascending or descending. */
public final class ActivityViewAllLiveSessionsBinding implements ViewBinding {
  private final View root;
  public final SwipeRefreshLayout swipeRefresh;
  public final ScrollView scrollView;
  public final RecyclerView rvLiveSessions;
  public final View loadMoreProgress;
  public final View backButton;
  public final View ascendingTab;
  public final View descendingTab;
  public final TextView ascendingText;
  public final TextView descendingText;
  public final View emptyView;
  public final SkeletonBinding skeletonLayout;

  private ActivityViewAllLiveSessionsBinding(View root) {
    this.root = root;
    swipeRefresh = Views.req(root, R.id.swipe_refresh);
    scrollView = Views.req(root, R.id.scroll_view);
    rvLiveSessions = Views.req(root, R.id.rv_live_sessions);
    loadMoreProgress = Views.req(root, R.id.load_more_progress);
    backButton = Views.req(root, R.id.back_button);
    ascendingTab = Views.req(root, R.id.ascending_tab);
    descendingTab = Views.req(root, R.id.descending_tab);
    ascendingText = Views.req(root, R.id.ascending_text);
    descendingText = Views.req(root, R.id.descending_text);
    emptyView = Views.req(root, R.id.empty_view);
    skeletonLayout = SkeletonBinding.bind(Views.req(root, R.id.skeleton_layout));
  }

  @Override
  @NonNull
  public View getRoot() {
    return root;
  }

  public static ActivityViewAllLiveSessionsBinding inflate(LayoutInflater inflater) {
    return new ActivityViewAllLiveSessionsBinding(inflater.inflate(R.layout.activity_view_all_live_sessions, null, false));
  }
}
