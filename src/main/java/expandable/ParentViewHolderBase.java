package expandable;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** The row of a parent; expanding or collapsing it shows or hides its children's rows. */
public class ParentViewHolderBase extends RecyclerView.ViewHolder {

    ExpandableAdapter<?, ?, ?, ?> adapter;
    int parentPosition;
    boolean expanded;

    public ParentViewHolderBase(View itemView) {
        super(itemView);
        itemView.setOnClickListener(v -> {
            if (isSelectable()) {
                if (expanded) collapseView();
                else expandView();
            }
        });
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expandView() {
        expanded = true;
        adapter.setExpanded(parentPosition, true);
    }

    public void collapseView() {
        expanded = false;
        adapter.setExpanded(parentPosition, false);
    }

    /** Whether a tap on the whole row expands or collapses it. */
    public boolean isSelectable() {
        return true;
    }
}
