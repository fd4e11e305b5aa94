package com.galridex.reader.customviews.treeviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import tree.SectionedListAdapter;

/** A book's table of contents as a list of tree rows; a tap on a row goes to its adapter. */
public class TreeViewList extends ListView {

    private boolean collapsible = true;

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener((parent, view, position, id) -> {
            SectionedListAdapter<?> adapter = (SectionedListAdapter<?>) getAdapter();
            adapter.configureView(view, adapter.getItem(position));
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof SectionedListAdapter)
            ((SectionedListAdapter<?>) adapter).setCollapsible(collapsible);
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        if (getAdapter() instanceof SectionedListAdapter)
            ((SectionedListAdapter<?>) getAdapter()).setCollapsible(collapsible);
    }
}
