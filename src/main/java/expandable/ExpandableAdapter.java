package expandable;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list of parents, each followed by its children while it is expanded (all start collapsed).
 * Subclasses create and bind the two kinds of rows.
 */
public abstract class ExpandableAdapter<P extends Parent<C>, C, PVH extends ParentViewHolderBase, CVH extends ChildViewHolderBase>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int PARENT = 0;
    private static final int CHILD = 1;

    private final List<P> parents;
    private final Set<Integer> expanded = new HashSet<>();
    /** Each row: {parent index, child index or -1 for the parent's own row}. */
    private final List<int[]> rows = new ArrayList<>();

    public ExpandableAdapter(List<P> parents) {
        this.parents = parents;
        buildRows();
    }

    public abstract PVH onCreateParentViewHolder(@NonNull ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(@NonNull ViewGroup child, int viewType);

    public abstract void onBindParentViewHolder(@NonNull PVH holder, int parentPosition, @NonNull P parent);

    public abstract void onBindChildViewHolder(@NonNull CVH holder, int parentPosition, int childPosition, @NonNull C child);

    private void buildRows() {
        rows.clear();
        for (int p = 0; p < parents.size(); p++) {
            rows.add(new int[]{p, -1});
            if (expanded.contains(p))
                for (int c = 0; c < parents.get(p).getChildList().size(); c++)
                    rows.add(new int[]{p, c});
        }
    }

    void setExpanded(int parentPosition, boolean expand) {
        if (expand ? expanded.add(parentPosition) : expanded.remove(parentPosition)) {
            buildRows();
            notifyDataSetChanged();
        }
    }

    public void notifyChildChanged(int parentPosition, int childPosition) {
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i)[0] == parentPosition && rows.get(i)[1] == childPosition)
                notifyItemChanged(i);
    }

    /** The parents changed; their expanded state is kept when preserveExpansion. */
    public void notifyParentDataSetChanged(boolean preserveExpansion) {
        if (!preserveExpansion)
            expanded.clear();
        buildRows();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position)[1] < 0 ? PARENT : CHILD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup group, int viewType) {
        if (viewType == CHILD)
            return onCreateChildViewHolder(group, viewType);
        PVH holder = onCreateParentViewHolder(group, viewType);
        holder.adapter = this;
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int[] row = rows.get(position);
        P parent = parents.get(row[0]);
        if (row[1] < 0) {
            PVH parentHolder = (PVH) holder;
            parentHolder.parentPosition = row[0];
            parentHolder.expanded = expanded.contains(row[0]);
            onBindParentViewHolder(parentHolder, row[0], parent);
        } else {
            onBindChildViewHolder((CVH) holder, row[0], row[1], parent.getChildList().get(row[1]));
        }
    }
}
