/*
 * Binds table-of-contents group headers for the PDF reader, showing the title part of each group
 * label and reporting header taps to a TocListener as a selection or a deselection. The selection
 * is kept in the static selectedGroup, shared by all instances and compared with the key prefix of
 * the tapped header. Item ids are the data source keys, and child rows are configured only under
 * expanded groups.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galridex.reader.activity.MainPdfReaderActivity;
import com.spbmacademy.courses.R;

import java.util.HashMap;
import java.util.Map;

import tree.GroupDataSource;
import tree.GroupItem;
import tree.SectionedListAdapter;

public class TocAdapter extends SectionedListAdapter<Long>{

    private TocListener listener;
    private Map<Long,String> groupLabels;

    public TocAdapter(MainPdfReaderActivity activity,GroupDataSource<Long> ds,int resLayout,HashMap<Long,String> groupLabels) {
        super(activity,ds, resLayout);
        this.groupLabels = groupLabels;
    }

    public void setListener(TocListener listener) {
        this.listener = listener;
    }

    // Labels have the form "<key>#<title>"; the part of the key before '-' identifies the group.
    @Override
    public RelativeLayout bindGroupView(View view, GroupItem<Long> groupItem) {
        RelativeLayout header = (RelativeLayout) view;
        TextView txtHeader = (TextView) header.findViewById(R.id.headerTitle);
        final long groupId = groupItem.getId();
        // Every group id must map to a label that contains '#'; the text after it becomes the
        // header title.
        String label = groupLabels.get(groupId).split("#")[1];
        txtHeader.setText(label);
        header.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String group = groupLabels.get(groupId).split("#")[0];

                // For a label such as "3-2#Intro" the compared prefix is "3". Tapping the selected
                // group reports deselection with "no" but leaves selectedGroup unchanged, so a
                // repeat tap reports deselection again. A different group becomes the selection.
                // setListener must be called before any header is tapped.
                if(TocAdapter.selectedGroup.equals(group.split("-")[0])) {
                    listener.onGroupDeselected("no");
                } else {
                    TocAdapter.selectedGroup = group.split("-")[0];
                    listener.onGroupSelected(TocAdapter.selectedGroup);
                }

            }
        });
        return header;
    }
    @Override
    public long getItemId(int position) {
        return getKeyAt(position);
    }

    @Override
    public View createGroupView(GroupItem<Long> groupItem) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getLayoutInflater();
        // Inflated without a parent, so no parent layout params are applied; the view is then
        // filled by bindGroupView.
        View view = inflater.inflate(R.layout.toc_list_group, null);
        return bindGroupView(view, groupItem);
    }

    @Override
    public void configureView(View view, Object itemObject) {
        Long groupId = (Long) itemObject;
        GroupItem<Long> group = getDataSource().getGroupItem(groupId);
        // Collapsed groups skip the base configuration, and the view is left as it was.
        if (group.isExpanded()) {
            super.configureView(view, itemObject);
        }
    }


    public interface TocListener {
        void onGroupSelected(String selection);

        void onGroupDeselected(String selection);
    }

    public static String selectedGroup = "";
}
