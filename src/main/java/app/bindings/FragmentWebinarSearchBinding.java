package app.bindings;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.spbmacademy.courses.R;

/** Data binding for fragment_webinar_search: the live sessions a search found, or its empty state. */
public abstract class FragmentWebinarSearchBinding extends NoVariableBinding {
  public final NoData noDataLayout;
  public final RecyclerView searchResultRecyclerView;
  public final ProgressBar progressBar;

  protected FragmentWebinarSearchBinding(@Nullable Object bindingComponent, @NonNull View root) {
    super(bindingComponent, root);
    noDataLayout = new NoData(required(root, R.id.no_data_layout));
    searchResultRecyclerView = required(root, R.id.search_result_recycler_view);
    progressBar = required(root, R.id.progress_bar);
  }

  /** The empty state: a title and a message. */
  public static final class NoData {
    public final View noDataContainer;
    public final TextView noDataTitle;
    public final TextView noDataMessage;

    NoData(View root) {
      noDataContainer = root;
      noDataTitle = required(root, R.id.no_data_title);
      noDataMessage = required(root, R.id.no_data_message);
    }
  }
}
