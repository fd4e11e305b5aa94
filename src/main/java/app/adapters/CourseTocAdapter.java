/*
 * Binds a two-level course table of contents to an expandable list, where each CourseTocParent
 * becomes a header row and its CourseTocItem children become nested rows. Rows show icons,
 * subtitles and dividers differently in preview mode, and a header's title or arrow toggles its
 * children with a rotating arrow. Tapping a navigable row hands the item id to the hosting course
 * activity. Sample items with a preview icon go through openItem instead, which picks a viewer
 * activity from the item type and starts it with the item's extras.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CourseAssignmentActivity;
import com.galridex.reader.activity.CourseFileDownloaderActivity;
import com.galridex.reader.activity.CourseLandingPageActivity;
import com.galridex.reader.activity.CourseModulesDetailActivity;
import com.galridex.reader.activity.PreviewIntermediateActivity;
import com.galridex.reader.activity.ScormActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;
import com.spbmacademy.courses.R;

import api.client.ApiClient;
import app.common.AppUtils;
import app.common.CourseTocHolder;
import app.common.DownloadUtils;

import expandable.ChildViewHolderBase;
import expandable.ExpandableAdapter;
import expandable.ParentViewHolderBase;

import java.io.File;
import java.util.List;

/**
 * Flags fixed at construction control binding. isPreview switches to the compact preview look, and
 * isNavigable lets taps open items in the host activity. isSample together with sampleSections
 * decides which rows get a preview icon.
 */
public class CourseTocAdapter extends ExpandableAdapter<CourseTocParent, CourseTocItem, CourseTocAdapter.ParentViewHolder, CourseTocAdapter.ChildViewHolder> {

    /**
     * Parent count is captured once from the constructor list. Bind uses it to hide the divider
     * under the last header, so it does not follow later changes to the list.
     */
    private final int groupCount;
    private final boolean isPreview;
    private final boolean isNavigable;
    private final boolean isSample;
    /**
     * Defaults to empty so that the contains checks and the SAMPLE_SECTIONS extra still have a
     * string when the constructor receives null sections.
     */
    private String sampleSections = "";
    private final Context context;
    private final LayoutInflater inflater;
    private final ApplicationLevel appLevel;
    private final String courseId;
    /**
     * Same list handed to the base adapter. openItem stores it in CourseTocHolder under the course
     * id before launching the intermediate screen.
     */
    private final List<CourseTocParent> items;

    /**
     * isNavigable arrives as a boxed Boolean and is unboxed into the final field, so the argument
     * must not be null.
     */
    public CourseTocAdapter(Context context, String courseId, List<CourseTocParent> items, boolean isPreview, boolean isSample, String sections, Boolean isNavigable) {
        super(items);
        groupCount = items.size();
        inflater = LayoutInflater.from(context);
        this.isPreview = isPreview;
        this.isNavigable = isNavigable;
        this.isSample = isSample;
        if (sections != null) this.sampleSections = sections;
        this.context = context;
        appLevel = ApplicationLevel.getInstance();
        this.courseId = courseId;
        this.items = items;
    }

    /**
     * Rotates the arrow from 180 to 360 degrees about its centre over 300 ms, and fill-after keeps
     * the final angle. Both the title handler and the arrow handler call this when collapsing,
     * which turns the flipped arrow back.
     */
    private void animateExpand(ImageView imageView) {
        RotateAnimation rotate = new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        imageView.setAnimation(rotate);
    }

    /**
     * Reverse turn, from 360 to 180 degrees over 300 ms. It is used when expanding, so the arrow
     * stays flipped while the children are shown.
     */
    private void animateCollapse(ImageView imageView) {
        RotateAnimation rotate = new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        imageView.setAnimation(rotate);
    }

    /**
     * Same end angle as animateCollapse but over 10 ms. A reused header that is already expanded
     * therefore shows its flipped arrow at once, without a visible spin.
     */
    private void resetArrow(ImageView imageView) {
        RotateAnimation rotate = new RotateAnimation(360,180,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotate.setDuration(10);
        rotate.setFillAfter(true);
        imageView.setAnimation(rotate);
    }

    /**
     * Launches a viewer for a sample item based on its type. A missing network only raises a
     * toast; the method still goes on to build and start the intent. Labels return silently. Any
     * type outside the handled ones shows a not-supported toast and returns before startActivity,
     * so startActivity always receives an assigned intent.
     */
    private void openItem(CourseTocItem item) {
        if(!AppUtils.isNetworkAvailable(context)){
            Toast.makeText(context, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
        }

        String type = item.getType();
        if (type.equalsIgnoreCase("label")) return;
        Intent intent = null;
        // These five types are compared case-sensitively, unlike the label, code, article and link
        // checks, so "PDF" falls through to the not-supported toast. All five share one
        // intermediate screen, which receives a local path of the form download dir / user id /
        // course id plus the id of the item to open.
        if (type.equals("pdf") || type.equals("video") || type.equals("audio") || type.equals("assessment") || type.equals("livetest")) {
            CourseTocHolder.getInstance(courseId).setTocList(items);
            String dstPath = DownloadUtils.getDownloadDirectory(context) + File.separator + appLevel.getUserId() + File.separator + courseId;
            intent = new Intent(context, PreviewIntermediateActivity.class);
            intent.putExtra("TITLE", item.getTitle());
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("COURSE_PATH", dstPath);
            intent.putExtra("COURSE_TYPE", "normal");
            intent.putExtra("SAMPLE_SECTIONS", sampleSections);
            intent.putExtra("OPEN_ITEM", item.getId());
        } else {
            if (type.equals("scorm")) {
                intent = new Intent(context, ScormActivity.class);
                intent.putExtra("TITLE", item.getTitle());
                intent.putExtra("IS_DOWNLOADED", false);
                // SCORM content loads from a preview render path on the API base URL, tagged with
                // the organisation id and mobile/android flags. The activity is told the package
                // is neither downloaded nor completed.
                String scormUrl = ApiClient.BASE_URL + "preview/courses/" + courseId + "/scorms/" + item.getId() +
                        "/render/index.html?orgId=" + appLevel.getOrganisationId() + "&mobile=mobile&os=android";
                intent.putExtra("URL", scormUrl);
                intent.putExtra("ITEM_ID", item.getId());
                intent.putExtra("COURSE_ID", courseId);
                intent.putExtra("COURSE_TYPE", "normal");
                intent.putExtra("INDEX", "");
                intent.putExtra("IS_SAMPLE", isSample);
                intent.putExtra("ALLOW_DISCUSSION", false);
                intent.putExtra("IS_COMPLETED", false);
            } else if (type.equalsIgnoreCase("code") || type.equalsIgnoreCase("article") || type.equalsIgnoreCase("link") || type.equalsIgnoreCase("activity") || type.equalsIgnoreCase("form")) {
                intent = new Intent(context, WebviewActivity.class);
                intent.putExtra("TITLE", item.getTitle());
                intent.putExtra("IS_DOWNLOADED", false);
                // Web types render in a web view from an article endpoint that carries the
                // session, user and organisation ids as query parameters.
                String articleUrl = ApiClient.BASE_URL + "courses/" + courseId + "/articles/" + item.getId() +
                        "/get?authToken=" + appLevel.getSessionId() + "&userId=" + appLevel.getUserId()+ "&orgId=" + appLevel.getOrganisationId();
                intent.putExtra("URL", articleUrl);
                intent.putExtra("ITEM_ID", item.getId());
                intent.putExtra("ITEM_TYPE", item.getType());
                // Only activity items carry their activity JSON; the other web types omit this
                // extra.
                if (type.equalsIgnoreCase("activity")) {
                    intent.putExtra("ACTIVITY_DATA", item.getActivityDataJson());
                }
                intent.putExtra("COURSE_ID", courseId);
                intent.putExtra("COURSE_TYPE", "normal");
                intent.putExtra("INDEX", "");
                intent.putExtra("IS_SAMPLE", isSample);
                intent.putExtra("ALLOW_DISCUSSION", false);
                intent.putExtra("IS_COMPLETED", item.isCompleted());
            } else if (type.equals("assignment")) {
                // Assignments open outside controlled flow, with the completion flag taken from
                // the item.
                intent = new Intent(context, CourseAssignmentActivity.class);
                intent.putExtra("TITLE", item.getTitle());
                intent.putExtra("IS_DOWNLOADED", false);
                intent.putExtra("ITEM_ID", item.getId());
                intent.putExtra("ITEM_TYPE", item.getType());
                intent.putExtra("COURSE_ID", courseId);
                intent.putExtra("COURSE_TYPE", "normal");
                intent.putExtra("INDEX", "");
                intent.putExtra("IS_CONTROLLED_FLOW", false);
                intent.putExtra("IS_SAMPLE", isSample);
                intent.putExtra("IS_COMPLETED", item.isCompleted());
            } else if (type.equals("file")) {
                // Files go to the downloader screen, which receives the title under ITEM_TITLE
                // rather than TITLE.
                intent = new Intent(context, CourseFileDownloaderActivity.class);
                intent.putExtra("ALLOW_DISCUSSION", false);
                intent.putExtra("ITEM_TITLE", item.getTitle());
                intent.putExtra("ITEM_ID", item.getId());
                intent.putExtra("COURSE_ID", courseId);
                intent.putExtra("IS_SAMPLE", isSample);
                intent.putExtra("IS_COMPLETED", item.isCompleted());
                intent.putExtra("INDEX", "");
            } else {
                Toast.makeText(context, appLevel.getLocalizedString(R.string.item_not_supported_msg, "item_not_supported_msg"), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        context.startActivity(intent);
    }

    @Override
    public ParentViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup, int viewType) {
        // Header rows and child rows use separate layouts but look up the same view ids.
        final View view = inflater.inflate(R.layout.course_toc_item_parent2, parentViewGroup, false);
        return new ParentViewHolder(view);
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup childViewGroup, int viewType) {
        final View view = inflater.inflate(R.layout.course_toc_item_child2, childViewGroup, false);
        return new ChildViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(ParentViewHolder parentViewHolder, int parentPosition, CourseTocParent parent) {
        // Passes the position so that bind can hide the divider under the last header.
        parentViewHolder.bind(parent, parentPosition);
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder childViewHolder, int parentPosition, int childPosition, CourseTocItem child) {
        childViewHolder.bind(child);
    }

    /**
     * Header row holder. It is never selectable, and its expansion state comes from the base
     * holder's isExpanded, expandView and collapseView.
     */
    public class ParentViewHolder extends ParentViewHolderBase {
        private final TextView titleView;
        private final TextView subTitleView;
        private final AppCompatImageView iconView;
        private final AppCompatImageView expandArrow;
        private final LinearLayout expandField;
        private final View alternateView;
        private final AppCompatImageView previewIcon;
        private final LinearLayout titleContainer;
        private final View parentDivider;
        private final LinearLayout topContainer;
        private final View topMargin;

        private ParentViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.course_toc_title);
            subTitleView = itemView.findViewById(R.id.course_toc_sub_title);
            iconView = itemView.findViewById(R.id.course_toc_icon);
            expandArrow = itemView.findViewById(R.id.image_view);
            expandField = itemView.findViewById(R.id.expand_field);
            alternateView = itemView.findViewById(R.id.alternate_view);
            previewIcon = itemView.findViewById(R.id.iv_item_preview);
            titleContainer = itemView.findViewById(R.id.title_container);
            parentDivider = itemView.findViewById(R.id.parent_divider);
            topContainer = itemView.findViewById(R.id.ll_top_container);
            topMargin = itemView.findViewById(R.id.top_margin);

            // The arrow listener is set once here. The title container listener is set again on
            // every bind because it captures the current parent and item.
            expandArrow.setOnClickListener(this::onArrowClick);
        }

        private void onPreviewClick(CourseTocItem item, View view) {
            openItem(item);
        }

        /**
         * A header with no children acts like an item. Outside preview and when navigable, a
         * non-label item is opened through either the landing page or the modules detail host, and
         * any other host ignores the tap. Headers with children toggle exactly as the arrow does,
         * animating before collapseView or expandView.
         */
        private void onTitleClick(CourseTocParent parent, CourseTocItem item, View view) {
            if (parent.getChildList().size() == 0) {
                if (!isPreview && isNavigable) {
                    if(item.getType().equalsIgnoreCase("label")) {
                        return;
                    }
                    if (context instanceof CourseLandingPageActivity) {
                        ((CourseLandingPageActivity)context).openTocItem(item.getId());
                    } else if (context instanceof CourseModulesDetailActivity){
                        ((CourseModulesDetailActivity)context).openTocItem(item.getId());
                    }
                }
            } else if (isExpanded()) {
                animateExpand(expandArrow);
                expandField.invalidate();
                collapseView();
            } else {
                animateCollapse(expandArrow);
                expandField.invalidate();
                expandView();
            }
        }

        private void onArrowClick(View view) {
            if (isExpanded()) {
                animateExpand(expandArrow);
                expandField.invalidate();
                collapseView();
            } else {
                animateCollapse(expandArrow);
                expandField.invalidate();
                expandView();
            }
        }

        public void bind(CourseTocParent parent, int position) {
            CourseTocItem item = parent.getItem();

            // In preview the header is compact: no top margin, divider or type icon, an
            // always-visible arrow and a tinted background.
            if (isPreview) {
                topMargin.setVisibility(View.GONE);
                parentDivider.setVisibility(View.GONE);
                iconView.setVisibility(View.GONE);
                expandArrow.setVisibility(View.VISIBLE);
                // Expanded rows get the instantly flipped arrow. Collapsed rows drop any leftover
                // rotation, so a reused holder starts unrotated.
                if(isExpanded()) resetArrow(expandArrow);
                else expandArrow.clearAnimation();
                titleView.setTypeface(null, Typeface.BOLD);
                topContainer.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary99));
            } else {
                topMargin.setVisibility(View.VISIBLE);
                // Only the header at the last position, counted from the size fixed at
                // construction, hides its divider.
                if (position == groupCount-1) parentDivider.setVisibility(View.GONE);
                else parentDivider.setVisibility(View.VISIBLE);
                // Headers without children have nothing to expand, so their arrow is hidden.
                if (parent.getChildList().size() == 0) expandArrow.setVisibility(View.GONE);
                else {
                    if(isExpanded()) resetArrow(expandArrow);
                    else expandArrow.clearAnimation();
                    expandArrow.setVisibility(View.VISIBLE);
                }
                if (item.getType().equalsIgnoreCase("label")) iconView.setVisibility(View.GONE);
                else {
                    iconView.setImageResource(item.getResourceId());
                    iconView.setVisibility(View.VISIBLE);
                }
                topContainer.setBackgroundColor(context.getResources().getColor(com.paytm.pgsdk.R.color.white));
                // The preview icon appears only for sample courses whose sections string contains
                // this item's id. The test is a substring match on the whole string, not a lookup
                // in a parsed list.
                if (isSample && sampleSections.contains(item.getId())) {
                    previewIcon.setVisibility(View.VISIBLE);
                    previewIcon.setOnClickListener(v -> onPreviewClick(item, v));
                } else previewIcon.setVisibility(View.GONE);
            }
            alternateView.setVisibility(View.GONE);
            titleView.setText(item.getTitle());

            // This font replaces the bold style set in the preview branch, so every header ends up
            // with the same bold font.
            Typeface typeFace=  ResourcesCompat.getFont(context,R.font.manrope_bold);
            titleView.setTypeface(typeFace);

            // A null or empty subtitle hides the subtitle view instead of showing blank space.
            if (item.getSubTitle() != null && item.getSubTitle().length() > 0) {
                subTitleView.setText(item.getSubTitle());
                subTitleView.setVisibility(View.VISIBLE);
            } else subTitleView.setVisibility(View.GONE);

            titleContainer.setOnClickListener(v -> onTitleClick(parent, item, v));
        }

        @Override
        public boolean isSelectable() {
            return false;
        }
    }

    /**
     * Nested item row holder. It has no expansion behaviour and hides the arrow view on every
     * bind.
     */
    public class ChildViewHolder extends ChildViewHolderBase {
        private final TextView titleView;
        private final TextView subTitleView;
        private final AppCompatImageView iconView;
        private final AppCompatImageView expandArrow;
        private final View alternateView;
        private final AppCompatImageView previewIcon;
        private final View childDivider;
        private final LinearLayout topContainer;
        private final View topMargin;


        private ChildViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.course_toc_title);
            subTitleView = itemView.findViewById(R.id.course_toc_sub_title);
            iconView = itemView.findViewById(R.id.course_toc_icon);
            expandArrow = itemView.findViewById(R.id.image_view);
            alternateView = itemView.findViewById(R.id.alternate_view);
            previewIcon = itemView.findViewById(R.id.iv_item_preview);
            childDivider = itemView.findViewById(R.id.child_divider);
            topContainer = itemView.findViewById(R.id.ll_top_container);
            topMargin = itemView.findViewById(R.id.top_margin);
        }

        /**
         * Hands the item id to whichever of the two known host activities holds this adapter; any
         * other host does nothing.
         */
        private void onChildOpen(CourseTocItem item, View view) {
            if (context instanceof CourseLandingPageActivity) {
                ((CourseLandingPageActivity)context).openTocItem(item.getId());
            } else if (context instanceof CourseModulesDetailActivity){
                ((CourseModulesDetailActivity)context).openTocItem(item.getId());
            }
        }

        private void onChildPreview(CourseTocItem item, View view) {
            openItem(item);
        }

        /**
         * In preview mode the row is styled as plain text, and this method sets no listeners.
         */
        public void bind(CourseTocItem item) {
            expandArrow.setVisibility(View.GONE);
            titleView.setText(item.getTitle());
            if (item.getSubTitle() != null && item.getSubTitle().length() > 0) {
                subTitleView.setText(item.getSubTitle());
                subTitleView.setVisibility(View.VISIBLE);
            } else subTitleView.setVisibility(View.GONE);

            if (isPreview) {
                topMargin.setVisibility(View.GONE);
                alternateView.setVisibility(View.GONE);
                iconView.setVisibility(View.GONE);
                childDivider.setVisibility(View.GONE);
                titleView.setTypeface(null, Typeface.NORMAL);
                topContainer.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary99));
            } else {
                topMargin.setVisibility(View.VISIBLE);
                childDivider.setVisibility(View.VISIBLE);
                alternateView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(item.getResourceId());
                topContainer.setBackgroundColor(context.getResources().getColor(com.paytm.pgsdk.R.color.white));
                // Navigable rows open on a title tap. Labels instead clear the listener and return
                // early, leaving the preview icon untouched. Non-navigable sample rows show a
                // preview icon wired to openItem.
                if (isNavigable) {
                    if(item.getType().equalsIgnoreCase("label")) {
                        titleView.setOnClickListener(null);
                        return;
                    }
                    titleView.setOnClickListener(v -> onChildOpen(item, v));
                } else if (isSample && sampleSections.contains(item.getId())) {
                    previewIcon.setVisibility(View.VISIBLE);
                    previewIcon.setOnClickListener(v -> onChildPreview(item, v));
                } else previewIcon.setVisibility(View.GONE);
            }
        }
    }
}
