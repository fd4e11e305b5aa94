package tree;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.spbmacademy.courses.R;

/**
 * Shows the visible nodes of a tree, one row each: indented by level, with an indicator that
 * expands or collapses a node that has children (when collapsible), then the subclass's view.
 */
public abstract class SectionedListAdapter<T> extends BaseAdapter {

    private final Activity activity;
    private final GroupDataSource<T> dataSource;
    private final int levels;
    private boolean collapsible = true;

    public SectionedListAdapter(Activity activity, GroupDataSource<T> dataSource, int levels) {
        this.activity = activity;
        this.dataSource = dataSource;
        this.levels = levels;
    }

    public abstract View createGroupView(GroupItem<T> groupItem);

    public abstract View bindGroupView(View view, GroupItem<T> groupItem);

    public Activity getActivity() {
        return activity;
    }

    public GroupDataSource<T> getDataSource() {
        return dataSource;
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        notifyDataSetChanged();
    }

    /** A tap on the row of id: a node with children expands or collapses. */
    public void configureView(View view, Object id) {
        @SuppressWarnings("unchecked") T key = (T) id;
        GroupItem<T> item = dataSource.getGroupItem(key);
        if (!collapsible || !item.hasChildren())
            return;
        if (item.isExpanded()) dataSource.collapseChildren(key);
        else dataSource.expandDirectChildren(key);
        notifyDataSetChanged();
    }

    public long getKeyAt(int position) {
        return ((Number) getItem(position)).longValue();
    }

    @Override
    public int getCount() {
        return dataSource.getVisibleList().size();
    }

    @Override
    public Object getItem(int position) {
        return dataSource.getVisibleList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        @SuppressWarnings("unchecked") T id = (T) getItem(position);
        GroupItem<T> item = dataSource.getGroupItem(id);
        LinearLayout row = new LinearLayout(activity);
        int indent = Math.min(item.getLevel(), Math.max(levels - 1, 0)) * 24;
        row.setPadding((int) (indent * activity.getResources().getDisplayMetrics().density), 0, 0, 0);
        ImageView indicator = new ImageView(activity);
        indicator.setImageResource(R.drawable.ic_expand_arrow);
        indicator.setRotation(item.isExpanded() ? 180 : 0);
        indicator.setVisibility(item.hasChildren() && collapsible ? View.VISIBLE : View.INVISIBLE);
        indicator.setOnClickListener(v -> configureView(v, id));
        row.addView(indicator);
        View group = createGroupView(item);
        row.addView(group, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }
}
