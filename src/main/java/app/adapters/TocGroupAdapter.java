/*
 * Renders the section headers of a reader's table of contents and turns taps on them into listener
 * calls. Each header's text and group code come from the sectionInfo map. A visited indicator is
 * shown only when the reader type's activity has visited marking switched on. The static
 * selectedGroup is shared by every instance: tapping a header whose group is already selected asks
 * the listener to open a TOC entry, while tapping another group records that group and reports a
 * group selection.
 */
package app.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.activity.PdfReaderActivity;
import com.galridex.reader.activity.ReflowReaderActivity;
import com.spbmacademy.courses.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import tree.GroupDataSource;
import tree.GroupItem;
import tree.SectionedListAdapter;

public class TocGroupAdapter extends SectionedListAdapter<Long> {

    /**
     * Drawn at the left of unvisited headers and loaded once in the constructor.
     */
    private Drawable indicatorIcon;
    private Map<Long, String> sectionInfo;
    /**
     * Static, so every instance reads and writes the same selected group code; it starts empty.
     */
    public static String selectedGroup = "";
    private TocActionListener listener;
    /**
     * "fixed" and "pdf" are handled separately, and any other value is treated as the reflow
     * reader.
     */
    String readerType;

    public TocGroupAdapter(Activity activity, Set<Long> locations, GroupDataSource<Long> dataSource, int groupViewResId, HashMap<Long, String> sectionInfo,String readerType) {
        super(activity, dataSource, groupViewResId);
        this.readerType = readerType;
        this.sectionInfo = sectionInfo;
        indicatorIcon = activity.getResources().getDrawable(2131232026);
    }

    public interface TocActionListener {
        void onTocItemClick(String sectionId);

        void onGroupSelected(String selectedGroupId);
        boolean isVisited(String groupId);
    }

    public void setListener(TocActionListener listener) {
        this.listener = listener;
    }

    @Override
    public RelativeLayout bindGroupView(View groupView, GroupItem<Long> groupItem) {
        RelativeLayout rl = (RelativeLayout) groupView;
        TextView tv = (TextView) rl.findViewById(R.id.headerTitle);

        final long sectionId = groupItem.getId();

        // Section info values have the form "<group>-<toc>#<title>"
        String title = sectionInfo.get(sectionId).split("#")[1];
        // This keeps only the group part, so "3-7#Intro" gives the title "Intro" and the group
        // "3". That group code is what isVisited receives.
        String sectionCode = sectionInfo.get(sectionId).split("#")[0].split("-")[0];

        tv.setText(title);

        // Each reader type reads its own activity's static markVisitedSections flag. When that
        // flag is off, the compound drawable is left unchanged.
        if(readerType.equals("fixed") && FixedFormatReaderActivity.markVisitedSections){
            if(listener.isVisited(sectionCode)){
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                tv.setCompoundDrawablePadding(0);
            }else{
                tv.setCompoundDrawablesWithIntrinsicBounds(indicatorIcon, null, null, null);
                tv.setCompoundDrawablePadding(5);
            }
        }
        else if(readerType.equals("pdf") && PdfReaderActivity.markVisitedSections){
            if(listener.isVisited(sectionCode)){
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                tv.setCompoundDrawablePadding(0);
            }else{
                tv.setCompoundDrawablesWithIntrinsicBounds(indicatorIcon, null, null, null);
                tv.setCompoundDrawablePadding(5);
            }
        }
        else if(!readerType.equals("fixed") && !readerType.equals("pdf") && ReflowReaderActivity.markVisitedSections) {
            if (listener.isVisited(sectionCode)) {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                tv.setCompoundDrawablePadding(0);
            } else {
                tv.setCompoundDrawablesWithIntrinsicBounds(indicatorIcon, null, null, null);
                tv.setCompoundDrawablePadding(5);
            }
        }

        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the bind step, this keeps the full code before '#'. toc becomes
                // everything after the first '-', so "3-7" gives "7" and "3-7-2" gives "7-2",
                // while "3" keeps the default "no".
                String sectionCode = sectionInfo.get(sectionId).split("#")[0];
                String toc = "no";
                if (sectionCode.split("-").length > 1) {
                    toc = sectionCode.substring(sectionCode.indexOf('-') + 1);
                }

                // For the reflow reader, the selected group is first synced from the reader's
                // current section code before the comparison.
                if(!readerType.equals("fixed") && !readerType.equals("pdf"))
                    selectedGroup = ReflowReaderActivity.currentSectionCode;
                // For an already selected group, the fixed and pdf readers always pass "no", while
                // the reflow reader passes the parsed toc.
                if (selectedGroup.equals(sectionCode.split("-")[0])) {
                    if(readerType.equals("fixed")||readerType.equals("pdf"))
                        listener.onTocItemClick("no");
                    else
                        listener.onTocItemClick(toc);
                } else {
                    selectedGroup = sectionCode.split("-")[0];
                    listener.onGroupSelected(selectedGroup);
                }
            }
        });

        return rl;
    }

    @Override
    public long getItemId(int position) {
        return getKeyAt(position);
    }

    @Override
    public View createGroupView(GroupItem<Long> groupItem) {
        RelativeLayout rl = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.toc_list_group, null);
        // A new header is bound exactly as a reused one, so click handling and indicators come
        // from one place.
        return bindGroupView(rl, groupItem);
    }

    @Override
    public void configureView(View view, Object something) {
        Long locationId = (Long) something;
        // Only groups with children get the base class configuration; childless groups are left as
        // bound.
        if (getDataSource().getGroupItem(locationId).hasChildren()) {
            super.configureView(view, something);
        }
    }
}
