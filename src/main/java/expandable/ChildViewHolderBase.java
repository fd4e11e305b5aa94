package expandable;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** The row of a child below its parent. */
public class ChildViewHolderBase extends RecyclerView.ViewHolder {
    public ChildViewHolderBase(View itemView) {
        super(itemView);
    }
}
