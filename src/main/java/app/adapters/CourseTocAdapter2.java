/*
 * Shows a course's table of contents as an expandable list of parent rows and their child rows,
 * and drives downloading, cancelling and deleting of each item's offline content from those rows.
 * Both view holders bind a CourseTocItem and send title taps to the listener's openItem and
 * download-icon taps to handleDownloadAction. handleDownloadAction starts a VideoDownloadTask or
 * PdfDownloadTask, which ends in startDownloadService. Status updates come back through
 * setDownloadStatus, which changes the matching item in the shared parents list through
 * updateItemStatus and refreshes its row. Several handlers share one lastClickTime for a
 * one-second debounce, and autoOpenPending, set by enableAutoOpen, lets a finished download open
 * its item.
 */
package app.adapters;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;
import com.galridex.reader.reciever.DownloadService;
import com.spbmacademy.courses.R;

import api.client.ApiClient;
import api.client.ApiResponse;

import app.common.AppUtils;
import app.common.DownloadUtils;
import app.common.SessionUtility;
import app.common.SupportConstants;
import app.dialogs.DownloadConfirmationSheet;

import expandable.ChildViewHolderBase;
import expandable.ExpandableAdapter;
import expandable.ParentViewHolderBase;

import downloads.DownloadManager2;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over the caller's list of CourseTocParent, each holding one parent item and a child
 * list; the same list object is kept in the parents field, so status changes made here are seen by
 * the caller.
 */
public class CourseTocAdapter2 extends ExpandableAdapter<CourseTocParent, CourseTocItem, CourseTocAdapter2.ParentViewHolder, CourseTocAdapter2.ChildViewHolder> {

    /**
     * Same list handed to the base adapter; every lookup, status update and first or last position
     * test walks this list.
     */
    private final List<CourseTocParent> parents;
    private final LayoutInflater inflater;
    private final Context context;
    private final CourseTocListener listener;
    private final String courseId;
    private final boolean readOnly;
    private final SessionUtility prefs;
    private final ApplicationLevel appLevel;
    /**
     * True only when built through the constructor that takes a downloaded-courses list; while
     * true, download taps are ignored and items missing from that list show a lock.
     */
    private boolean offline = false;
    /**
     * Ids that count as downloaded in offline mode; set only by the offline constructor and read
     * only through isDownloadedCourse.
     */
    private ArrayList<String> downloadedCourses;
    /**
     * Uptime of the last accepted tap, shared by the parent download tap, the child title tap and
     * the child download tap, so a tap on any of them blocks the others for one second.
     */
    private long lastClickTime = 0;
    /**
     * Read from preferences and replaced by the default constant when the stored value is empty.
     */
    private String supportEmailBcc;
    /**
     * Set by enableAutoOpen; while true, a DOWNLOADED status report may open the item. It is
     * cleared once an item opens, or when a new download is refused because another is active.
     */
    private boolean autoOpenPending = false;

    public void startDownloadService(String itemId, String itemTitle, String itemType, String url, String resolution) {
        int downloadId = 0;
        // Marks the row as downloading before the service starts; progress 0 leaves any earlier
        // progress value unchanged, because updateItemStatus writes progress only when it is above
        // 0 or exactly -1.
        setDownloadStatus(itemId, "DOWNLOADING", downloadId);

        String downloadUrl = url;
        if (url.isEmpty()) {
            // Video and audio use the versioned v1 endpoint and record that a download was
            // requested; other types use the plain download endpoint without a quality parameter.
            if (itemType.equalsIgnoreCase("video") || itemType.equalsIgnoreCase("audio")) {
                prefs.markDownloadRequested(itemId);
                if (!resolution.isEmpty()) {
                    // with quality parameter
                    downloadUrl = ApiClient.BASE_URL + "courses" + File.separator + courseId + File.separator + itemType + "s" + File.separator + itemId + "/download/v1?deviceId=" + AppUtils.getDeviceId(context)
                            + "&quality=" + resolution;
                } else {
                    // without quality parameter
                    downloadUrl = ApiClient.BASE_URL + "courses" + File.separator + courseId + File.separator + itemType + "s" + File.separator + itemId + "/download/v1?deviceId=" + AppUtils.getDeviceId(context);
                }
            } else {
                // other item types
                downloadUrl = ApiClient.BASE_URL + "courses" + File.separator + courseId + File.separator + itemType + "s" + File.separator + itemId + "/download?deviceId=" + AppUtils.getDeviceId(context);
            }
            // Session and organisation values travel as query parameters, and the string starts
            // with "&" because every built URL above already contains "?deviceId=".
            downloadUrl += ("&orgId=" + appLevel.getOrganisationId() + "&userId=" + appLevel.getUserId() + "&authToken=" + appLevel.getSessionId() + "&mobile=mobile&apiVersion=2");
        }
        DownloadUtils.setDownloadStatus(prefs, courseId, itemId, "NONE", -1);

        // A built URL saves to "<dir>/<userId>/<courseId>/<itemId>.zip"; a given URL saves under
        // "<dir>/<userId>/<courseId>/<itemId>/<itemType>". For PDFs the itemType passed in is a
        // file name, so the path ends in "/book.pdf" or "/open_book.pdf".
        String coursePath;
        if (url.isEmpty())
            coursePath = DownloadUtils.getDownloadDirectory(context) + "/" + appLevel.getUserId() + "/" + courseId + "/" + itemId + ".zip";
        else
            coursePath = DownloadUtils.getDownloadDirectory(context) + "/" + appLevel.getUserId() + "/" + courseId + "/" + itemId + "/" + itemType;

        // The service reads these extras by key; the key strings must match what DownloadService
        // expects.
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("COURSE_PATH", coursePath);
        intent.putExtra("DOWNLOAD_URL", downloadUrl);
        intent.putExtra("COURSE_TYPE", "normal");
        intent.putExtra("ITEM_TITLE", itemTitle);
        intent.putExtra("ITEM_TYPE", itemType);
        intent.putExtra("QUALITY", resolution);
        intent.putExtra("ALLOW_DISCUSSION", listener.isDiscussionEnabled());

        context.startService(intent);
    }


    /**
     * Offline constructor: it sets offline to true and readOnly to false and keeps the list of
     * downloaded ids used to decide which rows show a lock.
     */
    public CourseTocAdapter2(Context context, String courseId, List<CourseTocParent> parents, CourseTocListener listener, ArrayList<String> downloadedCourses) {
        super(parents);
        this.inflater = LayoutInflater.from(context);
        this.parents = parents;
        this.context = context;
        this.listener = listener;
        this.downloadedCourses = downloadedCourses;
        this.courseId = courseId;
        this.offline = true;
        this.readOnly = false;
        this.prefs = SessionUtility.getInstance(context);
        this.appLevel = ApplicationLevel.getInstance();
        supportEmailBcc = prefs.getString("supportEmailBCC");
        if (supportEmailBcc.isEmpty())
            supportEmailBcc = SupportConstants.DEFAULT_SUPPORT_EMAIL_BCC;
    }

    /**
     * Online constructor: offline keeps its default false and downloadedCourses stays null. The
     * lock checks still work because "offline &&" short-circuits before isDownloadedCourse reads
     * the list.
     */
    public CourseTocAdapter2(Context context, String courseId, List<CourseTocParent> parents, CourseTocListener listener, boolean readOnly) {
        super(parents);
        this.inflater = LayoutInflater.from(context);
        this.parents = parents;
        this.context = context;
        this.listener = listener;
        this.readOnly = readOnly;
        this.courseId = courseId;
        this.prefs = SessionUtility.getInstance(context);
        this.appLevel = ApplicationLevel.getInstance();
        supportEmailBcc = prefs.getString("supportEmailBCC");
        if (supportEmailBcc.isEmpty())
            supportEmailBcc = SupportConstants.DEFAULT_SUPPORT_EMAIL_BCC;
    }

    @NonNull
    @Override
    public ParentViewHolder onCreateParentViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.course_toc_item_parent, parent, false);
        return new ParentViewHolder(view);
    }

    @NonNull
    @Override
    public ChildViewHolder onCreateChildViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.course_toc_item_child, parent, false);
        return new ChildViewHolder(view);
    }

    @Override
    public void onBindChildViewHolder(@NonNull ChildViewHolder holder, int groupPosition, int childPosition, @NonNull CourseTocItem child) {
        holder.bind(child);
    }

    @Override
    public void onBindParentViewHolder(@NonNull ParentViewHolder holder, int groupPosition, @NonNull CourseTocParent parent) {
        holder.bind(parent, groupPosition);

    }

    /**
     * Single entry point for status reports, from this adapter and from outside it. It maps each
     * reported status onto one of the states the rows draw (NONE, QUEUED, PROCESSING, DOWNLOADING,
     * DOWNLOADED), and it adds toasts and auto-open where needed. Status strings not listed in the
     * switch are ignored.
     */
    public void setDownloadStatus(String itemId, String status, int progress) {

        switch (status) {
            // Deleted and cancelled both reset the row to NONE, and -1 clears the stored progress
            // to 0, before the cancellation toast is shown.
            case "DELETED":
            case "CANCELLED":
                updateItemStatus(itemId, "NONE", -1);
                Toast.makeText(context, appLevel.getLocalizedString(R.string.download_cancelled, "download_cancelled"), Toast.LENGTH_SHORT).show();
                break;

            case "NONE":
                updateItemStatus(itemId, "NONE", -1);
                break;
            case "QUEUED":
                updateItemStatus(itemId, "QUEUED", progress);
                break;
            // PROCESSING passes -1 so the progress resets to 0; the row then shows an
            // indeterminate spinner instead of a percentage.
            case "PROCESSING":
                updateItemStatus(itemId, "PROCESSING", -1);
                break;
            case "DOWNLOADING":
                updateItemStatus(itemId, "DOWNLOADING", progress);
                break;
            case "DOWNLOADED":
                updateItemStatus(itemId, "DOWNLOADED", -1);
                // Auto-open happens only after enableAutoOpen and only when the listener agrees
                // for this item. The flag stays set when the listener declines, so a later
                // completion can still open.
                if (autoOpenPending) {
                    if (listener == null) {
                        return;
                    }
                    if (listener.shouldAutoOpen(itemId)) {
                        autoOpenPending = false;
                        // The position tag follows the same rule as a title tap: "first" when the
                        // id matches the first parent item, "last" when it is the final row of the
                        // last group, and empty otherwise. This assumes parents is not empty.
                        if (parents.get(0).getItem().getId().equalsIgnoreCase(itemId)) {
                            listener.openItem(parents.get(0).getItem(), "first");
                        } else if (isLastItem(parents.get(parents.size() - 1), itemId)) {
                            CourseTocItem courseItem = findItemById(itemId);
                            if (courseItem == null) {
                                return;
                            }
                            listener.openItem(courseItem, "last");
                        } else {
                            CourseTocItem courseItem = findItemById(itemId);
                            if (courseItem == null) {
                                return;
                            }
                            listener.openItem(courseItem, "");
                        }
                    }
                }
                break;
            // Every failure status resets the row so the user can tap download again, then shows
            // the generic error toast.
            case "FAILED":
            case "REMOVED":
            case "ERROR":
            case "PROCESSING_ERROR":
                updateItemStatus(itemId, "NONE", -1);
                showError(status);
                break;
        }
    }

    /**
     * Allows a new download while the course's download count is below the "downloadsPerCourse"
     * preference. At or above the limit, it allows one only if the course is already recorded as
     * downloaded on this device. Example: a limit of 3 and a count of 2 gives true; a count of 3
     * falls through to the device check. The preference must parse as an int or parseInt throws.
     */
    private boolean canDownloadMore(String courseId) {
        int maxLimit = Integer.parseInt(prefs.getString("downloadsPerCourse"));
        int alreadyDownloaded = prefs.getCourseDownloadCount(courseId);

        if (alreadyDownloaded < maxLimit) {
            return true;
        }
        return prefs.isCourseDownloadedOnDevice(courseId, AppUtils.getDeviceId(context));
    }

    /**
     * Returns true when "<dir>/<userId>/<courseId>" holds no subdirectories, and also when it does
     * not exist or is not a directory. handleDownloadAction uses this to choose between removing
     * the whole course and deleting one item.
     */
    private boolean isCourseFolderFlat() {
        if (courseId == null || courseId.isEmpty()) return false;
        String basePath = DownloadUtils.getDownloadDirectory(context) + "/" + ApplicationLevel.getInstance().getUserId() + "/" + courseId;
        File baseDir = new File(basePath);
        if (baseDir.isDirectory()) {
            for (File f : baseDir.listFiles()) {
                if (f.isDirectory()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only meaningful in offline mode; the online constructor leaves downloadedCourses null.
     */
    private boolean isDownloadedCourse(String itemId) {
        return downloadedCourses.contains(itemId);
    }

    /**
     * Drops the item's download record and its downloaded-item entry, then resets the row to NONE
     * through setDownloadStatus so the row redraws, and confirms with a toast. A null or empty id
     * does nothing.
     */
    private void deleteItemFiles(String itemId) {
        if (itemId == null || itemId.isEmpty()) {
            return;
        }
        DownloadUtils.removeDownloadEntry(prefs, courseId, itemId);
        prefs.removeDownloadedItem(itemId);
        setDownloadStatus(itemId, "NONE", -1);
        Toast.makeText(context, appLevel.getLocalizedString(R.string.delete_success_message, "delete_success_message"), Toast.LENGTH_SHORT).show();
    }


    /**
     * The argument is passed as a course id; deleteLocalFile deletes "<dir>/<userId>/<id>".
     */
    private boolean deleteCourseFolder(String relativePath) {
        return deleteLocalFile(relativePath);
    }

    private void showError(String message) {
        Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shown when the per-course download limit is reached. Both callbacks are empty, so the sheet
     * only informs the user.
     */
    private void showConfirmDialog() {
        DownloadConfirmationSheet downloadConfirmationSheet = new DownloadConfirmationSheet();
        downloadConfirmationSheet.setup(false, true, new DownloadConfirmationSheet.DownloadConfirmationListener() {
            @Override
            public void onCancelDownload() {

            }

            @Override
            public void onDeleteFile() {

            }
        });

        // The cast requires the adapter's context to be an AppCompatActivity; an application
        // context would throw here.
        downloadConfirmationSheet.show(((AppCompatActivity) context).getSupportFragmentManager(), downloadConfirmationSheet.getTag());
    }

    /**
     * Draws the download button for a status, compared case-insensitively. NONE and DOWNLOADED
     * show a 30dp static icon with the ring hidden and reset. DOWNLOADING shows a 10dp stop icon
     * inside a ring of progress out of 100. QUEUED and PROCESSING show the same stop icon with a
     * spinning ring. Any other status hides the whole container.
     */
    private void updateDownloadIcon(String downloadStatus, int progress, ImageView imageView, CircularProgressBar circularProgressBar, FrameLayout downloadContainer) {
        if (downloadStatus.equalsIgnoreCase("NONE")) {
            imageView.setImageResource(R.drawable.ic_download_new);
            setIconSize(30, imageView);
            circularProgressBar.setVisibility(View.GONE);
            circularProgressBar.setProgress(0f);
            circularProgressBar.setIndeterminateMode(false);
        } else if (downloadStatus.equalsIgnoreCase("DOWNLOADING")) {
            imageView.setImageResource(R.drawable.ic_stop_download);
            setIconSize(10, imageView);
            circularProgressBar.setVisibility(View.VISIBLE);
            circularProgressBar.setProgress(progress);
            circularProgressBar.setProgressMax(100);
            circularProgressBar.setIndeterminateMode(false);
        } else if (downloadStatus.equalsIgnoreCase("DOWNLOADED")) {
            imageView.setImageResource(R.drawable.ic_downloaded_new);
            setIconSize(30, imageView);
            circularProgressBar.setVisibility(View.GONE);
            circularProgressBar.setProgress(0f);
            circularProgressBar.setIndeterminateMode(false);
        } else if (downloadStatus.equalsIgnoreCase("QUEUED") || downloadStatus.equalsIgnoreCase("PROCESSING")) {
            // queued and processing items keep an indeterminate spinner
            imageView.setImageResource(R.drawable.ic_stop_download);
            setIconSize(10, imageView);
            circularProgressBar.setVisibility(View.VISIBLE);
            circularProgressBar.setIndeterminateMode(true);
        } else {
            downloadContainer.setVisibility(View.GONE);
        }

        if (!readOnly) {
            downloadContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the icon's layout params with centered square ones converted from dp, so the icon
     * must sit directly inside a FrameLayout.
     */
    private void setIconSize(int size, ImageView imageView) {
        int newSizeInPx = AppUtils.dpToPx(context, size);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(newSizeInPx, newSizeInPx, Gravity.CENTER);
        imageView.setLayoutParams(layoutParams);
    }

    /**
     * Callbacks to the hosting screen: opening an item with its position tag ("first", "last" or
     * empty), asking for a quality choice, showing and hiding a blocking progress message, asking
     * for storage permission, and two questions about discussion and auto-open.
     */
    public interface CourseTocListener {
        void openItem(CourseTocItem item, String position);

        void showQualityPicker(String itemId, String itemTitle, String itemType, String variantsJson);

        void showProgress(String message);

        void hideProgress();

        void requestStoragePermission(String[] permissions);

        boolean isDiscussionEnabled();

        boolean shouldAutoOpen(String itemId);
    }

    /**
     * Finds the first item whose id matches ignoring case, checking each parent item before its
     * children, and sets its status. Progress above 0 is stored, -1 resets it to 0, and 0 or other
     * negatives keep the old value. A child match refreshes only that child row; a parent match
     * refreshes every parent; no match refreshes nothing.
     */
    private void updateItemStatus(String itemId, String status, int progress) {
        int parentIndex = -1;
        int childIndex = -1;
        boolean found = false;
        for (int i = 0; i < parents.size(); i++) {
            CourseTocParent parent = parents.get(i);
            CourseTocItem courseTocItem = parent.getItem();
            if (courseTocItem.getId().equalsIgnoreCase(itemId)) {
                courseTocItem.setDownloadStatus(status);
                if (progress > 0) {
                    courseTocItem.setDownloadProgress(progress);
                } else if (progress == -1) {
                    courseTocItem.setDownloadProgress(0);
                }
                found = true;
                parentIndex = i;
                break;
            }

            // check children
            List<CourseTocItem> children = parent.getChildList();
            if (children.size() > 0) {
                for (int j = 0; j < children.size(); j++) {
                    CourseTocItem child = children.get(j);
                    if (child.getId().equalsIgnoreCase(itemId)) {
                        child.setDownloadStatus(status);
                        if (progress > 0) {
                            child.setDownloadProgress(progress);
                        } else if (progress == -1) {
                            child.setDownloadProgress(0);
                        }
                        found = true;
                        parentIndex = i;
                        childIndex = j;
                        break;
                    }
                }
            }

            // The inner break leaves only the child loop, so this flag stops the outer loop once a
            // child has matched.
            if (found) {
                break;
            }
        }

        if (parentIndex >= 0 && childIndex >= 0) {
            notifyChildChanged(parentIndex, childIndex);
        } else if (parentIndex >= 0) {
            notifyParentDataSetChanged(true);
        }
    }

    /**
     * Call before starting a download that should open itself on completion; setDownloadStatus
     * reads the flag when DOWNLOADED arrives.
     */
    public void enableAutoOpen() {
        autoOpenPending = true;
    }

    /**
     * Rotates the arrow from 180 to 360 degrees over 300ms and keeps the final angle; the holders
     * play this when a group collapses.
     */
    private void expandArrow(ImageView imageView) {
        RotateAnimation rotate = new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300L);
        rotate.setFillAfter(true);
        imageView.setAnimation(rotate);
    }

    /**
     * Reverse rotation, 360 to 180 degrees, played when a group expands.
     */
    private void collapseArrow(ImageView imageView) {
        RotateAnimation rotate = new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300L);
        rotate.setFillAfter(true);
        imageView.setAnimation(rotate);
    }


    /**
     * Same end angle as collapseArrow but over 10ms, so a recycled row for an already expanded
     * group shows the turned arrow with no visible motion.
     */
    private void rotateInstant(ImageView imageView) {
        RotateAnimation rotate;

        rotate = new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(10L);
        rotate.setFillAfter(true);

        imageView.setAnimation(rotate);
    }

    /**
     * Holder for group rows. It binds the parent item, handles its title and download taps, and
     * expands or collapses the group through the arrow or, for labels, through the title.
     */
    public class ParentViewHolder extends ParentViewHolderBase {
        private final TextView title, subTitle, liveNowIcon, newIcon;
        private final ImageView icon;
        private final View alternateView;
        private final AppCompatImageView expandArrowView, completedIcon, lockIcon;
        private final LinearLayout expandField, titleContainer;
        private final FrameLayout downloadContainer;
        private final CircularProgressBar progressBar;
        private final ImageView downloadIcon;
        private final TextView prerequisiteText;

        private ParentViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.course_toc_title);
            subTitle = view.findViewById(R.id.course_toc_sub_title);
            liveNowIcon = view.findViewById(R.id.live_now_icon);
            newIcon = view.findViewById(R.id.new_icon);
            icon = view.findViewById(R.id.course_toc_icon);
            alternateView = view.findViewById(R.id.alternate_view);
            expandArrowView = view.findViewById(R.id.image_view);
            expandField = view.findViewById(R.id.expand_field);
            downloadContainer = view.findViewById(R.id.download_icon_container);
            progressBar = view.findViewById(R.id.circular_progress_bar);
            completedIcon = view.findViewById(R.id.iv_item_completed);
            lockIcon = view.findViewById(R.id.iv_lock);
            downloadIcon = view.findViewById(R.id.download_course_imageview);
            titleContainer = view.findViewById(R.id.title_container);
            prerequisiteText = view.findViewById(R.id.txt_prerequisite);
            expandArrowView.setOnClickListener(this::onExpandClicked);
        }

        /**
         * Rebinds every view, both shown and hidden, because holders are recycled and could keep
         * state from another item.
         */
        public void bind(@NonNull CourseTocParent parent, int groupPosition) {
            CourseTocItem item = parent.getItem();

            alternateView.setVisibility(View.GONE);
            title.setText(item.getTitle());

            if (item.getTestStatus() != null && item.getTestStatus().equalsIgnoreCase("live")) {
                liveNowIcon.setText(appLevel.getLocalizedString(R.string.nowlive, "nowlive"));
                liveNowIcon.setVisibility(View.VISIBLE);
            } else {
                liveNowIcon.setVisibility(View.GONE);
            }

            if (item.isNewItem()) {
                newIcon.setVisibility(View.VISIBLE);
            } else {
                newIcon.setVisibility(View.GONE);
            }

            if (item.isPrerequisite()) {
                prerequisiteText.setVisibility(View.VISIBLE);
            } else {
                prerequisiteText.setVisibility(View.GONE);
            }

            if (item.getSubTitle() == null || item.getSubTitle().isEmpty()) {
                subTitle.setVisibility(View.GONE);
            } else {
                subTitle.setText(item.getSubTitle());
                subTitle.setVisibility(View.VISIBLE);
            }

            // Groups with no children hide the arrow. Otherwise the arrow angle is restored from
            // the expanded state, since the animation on the view does not survive recycling.
            if (parent.getChildList().size() == 0) {
                expandArrowView.setVisibility(View.GONE);
            } else {
                if (isExpanded()) {
                    CourseTocAdapter2.this.rotateInstant(expandArrowView);
                } else {
                    expandArrowView.clearAnimation();
                }
                expandArrowView.setVisibility(View.VISIBLE);
            }

            // Label rows act as section headers, so they get no type icon and never show the lock
            // below.
            icon.setVisibility(item.getType().equals("label") ? View.GONE : View.VISIBLE);
            icon.setImageResource(item.getResourceId());
            // Visibility is set from the item first; updateDownloadIcon and the lock check below
            // may override it.
            downloadContainer.setVisibility(item.isShowDownloadIcon() ? View.VISIBLE : View.GONE);
            updateDownloadIcon(item.getDownloadStatus(), item.getDownloadProgress(), downloadIcon, progressBar, downloadContainer);
            if (offline || !item.isCompleted()) {
                completedIcon.setVisibility(View.GONE);
            } else {
                completedIcon.setVisibility(View.VISIBLE);
            }

            lockIcon.setVisibility(View.GONE);
            // A non-label item shows a lock instead of the download controls when it is offline
            // and not in the downloaded list, or when either locked flag is set. The container is
            // forced visible so the lock can be seen even if the item has no download icon.
            if ((offline && !isDownloadedCourse(item.getId()) && !item.getType().equals("label")) || ((item.isLocked() || item.isLocked2()) && !item.getType().equals("label"))) {
                progressBar.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
                lockIcon.setVisibility(View.VISIBLE);
                downloadContainer.setVisibility(View.VISIBLE);
            }

            titleContainer.setOnClickListener(view -> onTitleClicked(item, parent, view));
            downloadIcon.setOnClickListener(view -> onDownloadClicked(item, view));
        }

        /**
         * Label titles toggle the group, or do nothing if it has no children. Other items open
         * through the listener with a position tag. This tap is not debounced, unlike the child
         * title tap.
         */
        private void onTitleClicked(CourseTocItem item, CourseTocParent parent, View view) {
            if (item.getType().equalsIgnoreCase("label")) {
                if (parent.getChildList().size() == 0)
                    return;

                if (this.isExpanded()) {
                    expandArrow(expandArrowView);
                    expandField.invalidate();
                    this.collapseView();
                } else {
                    collapseArrow(expandArrowView);
                    expandField.invalidate();
                    this.expandView();
                }
            } else {
                if (parents.size() > 0) {
                    if (parents.get(0).getItem().getId().equalsIgnoreCase(item.getId())) {
                        listener.openItem(item, "first");
                    } else if (isLastItem(parents.get(parents.size() - 1), item.getId())) {
                        listener.openItem(item, "last");
                    } else {
                        listener.openItem(item, "");
                    }
                }
            }
        }

        /**
         * Debounced against the shared lastClickTime, and ignored offline and for locked items;
         * everything else goes through handleDownloadAction.
         */
        private void onDownloadClicked(CourseTocItem item, View view) {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                return;
            lastClickTime = SystemClock.elapsedRealtime();

            if (offline)
                return;

            if (item.isLocked() || item.isLocked2())
                return;
            handleDownloadAction(item);
        }

        /**
         * Toggles the group from the arrow itself. The arrow animation runs before the expand
         * state changes, so the rotation direction is chosen from the current state.
         */
        private void onExpandClicked(View view) {
            if (this.isExpanded()) {
                expandArrow(expandArrowView);
                expandField.invalidate();
                this.collapseView();
            } else {
                collapseArrow(expandArrowView);
                expandField.invalidate();
                this.expandView();
            }
        }

        /**
         * Group rows do not take part in the base adapter's selection.
         */
        @Override
        public boolean isSelectable() {
            return false;
        }
    }

    /**
     * Acts on the item's current status, matched exactly. A downloaded item offers deletion, an
     * item still in progress offers cancellation, and an item with NONE starts a download once
     * every precondition passes. Any other status, such as a failure value, does nothing.
     */
    public void handleDownloadAction(CourseTocItem item) {
        switch (item.getDownloadStatus()) {
            case "DOWNLOADED":
                // Deleting needs the network, because removing a whole course reports to the
                // server through removeCourse.
                if (!AppUtils.isNetworkAvailable(context)) {
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.delete_course_network_alert, "delete_course_network_alert"), Toast.LENGTH_LONG).show();
                    return;
                }
                DownloadConfirmationSheet downloadConfirmationSheet = new DownloadConfirmationSheet();
                downloadConfirmationSheet.setup(true, false, new DownloadConfirmationSheet.DownloadConfirmationListener() {
                    @Override
                    public void onCancelDownload() {

                    }

                    @Override
                    public void onDeleteFile() {
                        // After the content is deleted, a course folder with no subfolders is
                        // removed whole through the server call; otherwise only this item's
                        // records are dropped.
                        DownloadUtils.deleteDownloadedContent(courseId, item.getId(), context);
                        if (isCourseFolderFlat()) {
                            removeCourse(item.getId());
                        } else {
                            deleteItemFiles(item.getId());
                        }
                    }
                });
                downloadConfirmationSheet.show(((AppCompatActivity) context).getSupportFragmentManager(), downloadConfirmationSheet.getTag());
                break;

            case "PAUSED":
            case "PROCESSING":
            case "DOWNLOADING":
            case "QUEUED":
                // The sheet is opened with different flags for cancelling; only onCancelDownload
                // does anything.
                DownloadConfirmationSheet dlConfirmationSheet = new DownloadConfirmationSheet();
                dlConfirmationSheet.setup(false, false, new DownloadConfirmationSheet.DownloadConfirmationListener() {
                    @Override
                    public void onCancelDownload() {
                        try {
                            DownloadManager2 manager = DownloadManager2.Companion.getInstance();
                            // -1 means no download id is recorded for this item, so there is
                            // nothing to cancel and the records are left alone.
                            int id = DownloadUtils.getDownloadId(prefs, courseId, item.getId());
                            if (id != -1) {
                                manager.cancelDownload(id);
                                deleteItemFiles(item.getId());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onDeleteFile() {

                    }
                });
                dlConfirmationSheet.show(((AppCompatActivity) context).getSupportFragmentManager(), dlConfirmationSheet.getTag());
                break;
            case "NONE":
                // Checks run in a fixed order: the per-course limit, then whether another download
                // is active, then network, then storage permission. Only the active-download check
                // clears autoOpenPending, so a refused download cannot later trigger an auto-open.
                if (!canDownloadMore(courseId)) {
                    showConfirmDialog();
                    return;
                }

                if (DownloadUtils.hasActiveDownloads(prefs)) {
                    if (autoOpenPending)
                        autoOpenPending = false;
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.download_in_progress_alert, "download_in_progress_alert"), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (AppUtils.isNetworkAvailable(context)) {
                    String[] permissionName = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (AppUtils.hasPermissions(context, permissionName)) {
                        // PDFs are marked downloading here, before their task starts. Other types
                        // are marked in VideoDownloadTask.onPreExecute, which also runs on this
                        // thread before the background work begins.
                        if (item.getType().equalsIgnoreCase("pdf")) {
                            setDownloadStatus(item.getId(), "DOWNLOADING", 0);
                            new PdfDownloadTask(item.getId(), item.getTitle()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new VideoDownloadTask(item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        listener.requestStoragePermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    }

                } else {
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }


    /**
     * Holder for child rows. It binds like the parent holder, but child rows have no arrow or
     * expand behaviour of their own.
     */
    public class ChildViewHolder extends ChildViewHolderBase {
        private final TextView title, subTitle, liveNowIcon, newIcon;
        private final ImageView icon, downloadIcon;
        private final AppCompatImageView completedIcon, lockIcon;
        private final LinearLayout expandField, titleContainer;
        private final View alternateView;
        private final FrameLayout downloadContainer;
        private final CircularProgressBar progressBar;
        private final TextView prerequisiteText;

        private ChildViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.course_toc_title);
            subTitle = view.findViewById(R.id.course_toc_sub_title);
            liveNowIcon = view.findViewById(R.id.live_now_icon);
            newIcon = view.findViewById(R.id.new_icon);
            icon = view.findViewById(R.id.course_toc_icon);
            expandField = view.findViewById(R.id.expand_field);
            alternateView = view.findViewById(R.id.alternate_view);
            downloadContainer = view.findViewById(R.id.download_icon_container);
            downloadIcon = view.findViewById(R.id.download_course_imageview);
            progressBar = view.findViewById(R.id.circular_progress_bar);
            completedIcon = view.findViewById(R.id.iv_item_completed);
            lockIcon = view.findViewById(R.id.iv_lock);
            titleContainer = view.findViewById(R.id.title_container);
            prerequisiteText = view.findViewById(R.id.txt_prerequisite);
        }

        public void bind(@NonNull CourseTocItem item) {
            // Child rows hide the expand area and show the alternate view, the reverse of parent
            // rows, which gives the two row types their different layouts from similar views.
            expandField.setVisibility(View.GONE);
            alternateView.setVisibility(View.VISIBLE);
            title.setText(item.getTitle());
            if (item.getTestStatus() != null && item.getTestStatus().equalsIgnoreCase("live")) {
                liveNowIcon.setText(appLevel.getLocalizedString(R.string.nowlive, "nowlive"));
                liveNowIcon.setVisibility(View.VISIBLE);
            } else {
                liveNowIcon.setVisibility(View.GONE);
            }
            if ((item.getSubTitle() == null || item.getSubTitle().isEmpty())) {
                subTitle.setVisibility(View.GONE);
            } else {
                subTitle.setText(item.getSubTitle());
                subTitle.setVisibility(View.VISIBLE);
            }

            if (item.isNewItem()) {
                newIcon.setVisibility(View.VISIBLE);
            } else {
                newIcon.setVisibility(View.GONE);
            }

            if (item.isPrerequisite()) {
                prerequisiteText.setVisibility(View.VISIBLE);
            } else {
                prerequisiteText.setVisibility(View.GONE);
            }

            icon.setImageResource(item.getResourceId());
            downloadContainer.setVisibility(item.isShowDownloadIcon() ? View.VISIBLE : View.GONE);
            updateDownloadIcon(item.getDownloadStatus(), item.getDownloadProgress(), downloadIcon, progressBar, downloadContainer);

            if (offline || !item.isCompleted()) {
                completedIcon.setVisibility(View.GONE);
            } else {
                completedIcon.setVisibility(View.VISIBLE);
            }

            lockIcon.setVisibility(View.GONE);
            // Same lock rule as for parent rows; in the online constructor "offline" is false, so
            // the downloaded-list lookup never runs.
            if ((offline && !isDownloadedCourse(item.getId()) && !item.getType().equals("label")) || ((item.isLocked() || item.isLocked2()) && !item.getType().equals("label"))) {
                progressBar.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
                lockIcon.setVisibility(View.VISIBLE);
                downloadContainer.setVisibility(View.VISIBLE);
            }

            titleContainer.setOnClickListener(view -> onTitleClicked(item, view));
            downloadIcon.setOnClickListener(view -> onDownloadClicked(item, view));
        }

        /**
         * Unlike the parent title tap, this one is debounced with the shared lastClickTime, so a
         * child title tap also blocks download taps for one second.
         */
        private void onTitleClicked(CourseTocItem item, View view) {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                return;
            lastClickTime = SystemClock.elapsedRealtime();

            // Assumes parents is not empty; a child row can only exist inside a parent, so the
            // list has at least one group here.
            if (parents.get(0).getItem().getId().equalsIgnoreCase(item.getId())) {
                listener.openItem(item, "first");
            } else if (isLastItem(parents.get(parents.size() - 1), item.getId())) {
                listener.openItem(item, "last");
            } else {
                listener.openItem(item, "");
            }
        }

        private void onDownloadClicked(CourseTocItem item, View view) {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                return;
            lastClickTime = SystemClock.elapsedRealtime();

            if (offline)
                return;

            if (item.isLocked() || item.isLocked2())
                return;
            handleDownloadAction(item);

        }
    }

    /**
     * The last row of a group is its final child, or the parent item itself when there are no
     * children. The ids are compared exactly, unlike updateItemStatus, which ignores case.
     */
    private boolean isLastItem(CourseTocParent parent, String itemId) {
        CourseTocItem lastItem;
        if (parent.getChildList().size() > 0) {
            lastItem = parent.getChildList().get(parent.getChildList().size() - 1);
        } else {
            lastItem = parent.getItem();
        }
        return lastItem.getId().equals(itemId);
    }

    /**
     * Asks the server to remove the course from this device. On a 200 response it keeps the
     * returned downloaded-courses list and deletes the local course folder. Whatever the outcome,
     * it then clears the course's download records and resets the item.
     */
    private void removeCourse(String itemId) {
        new AsyncTask<Void, Void, String>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask makes background
            // writes visible to the UI-thread callback.
            String courseList = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.showProgress(appLevel.getLocalizedString(R.string.removing_item_please_wait, "removing_item_please_wait"));
            }

            @Override
            protected String doInBackground(Void... voids) {
                // The default response stands in if the call throws, so the status check below
                // fails and the method returns "false" without touching local files.
                ApiResponse apiResponse = new ApiResponse("", AppUtils.DEFAULT_STATUS_CODE);
                Map<String, String> params = new HashMap<>();
                String removeCourseApiResponse = "false";
                params.put("deviceId", AppUtils.getDeviceId(context));
                params.put("studentUserId", appLevel.getUserId());
                try {
                    apiResponse = ApiClient.post("/offline/courses/" + courseId + "/remove", params);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (apiResponse.getStatusCode() == 200) {
                    try {
                        JSONObject response = new JSONObject(apiResponse.getBody());
                        courseList = response.getJSONArray("downloadedCourses").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Returns "true" only when the folder existed and was deleted; a missing
                    // folder leaves "false", so the server list is not saved.
                    boolean deleteStatus = deleteCourseFolder(courseId);
                    if (deleteStatus) {
                        removeCourseApiResponse = "true";
                    }
                }

                return removeCourseApiResponse;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                listener.hideProgress();
                // The returned course list is saved only after a successful removal with a
                // non-empty list; the download records are cleared in every case.
                if (result.equals("true") && !courseList.isEmpty()) {
                    prefs.saveDownloadedCourses(courseList);
                }
                prefs.clearCourseDownloads(courseId);
                deleteItemFiles(itemId);
            }
        }.execute(null, null, null);
    }

    /**
     * Fetches an item's resource metadata in the background and either asks for a quality choice
     * or starts the download directly. It reports its outcome as one of a fixed set of strings
     * that onPostExecute switches on.
     */
    private class VideoDownloadTask extends AsyncTask<String, Void, String> {
        boolean hasQualities = false;
        String qualitiesJson;
        CourseTocItem item;

        private VideoDownloadTask(CourseTocItem item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks the row as downloading on the UI thread before the network call, so the user
            // sees a response at once.
            setDownloadStatus(item.getId(), "DOWNLOADING", 0);
        }

        @Override
        protected String doInBackground(String... strings) {
            if (AppUtils.isNetworkAvailable(context)) {
                ApiResponse apiResponse = new ApiResponse("", AppUtils.DEFAULT_STATUS_CODE);
                Map<String, String> params = new HashMap<>();
                try {
                    params.put("apiVersion", "2");
                    apiResponse = ApiClient.getEnsuringLogin("courses/" + courseId + "/videos/" + item.getId() + "/get", params, true);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                // Checked before the status code, because this exact body means the session does
                // not match and the download is abandoned.
                if (apiResponse.getBody().equals("Auth token do not match"))
                    return "Auth token do not match";

                if (apiResponse.getStatusCode() == 200) {
                    try {
                        JSONObject response = new JSONObject(apiResponse.getBody());
                        response = response.getJSONObject("galridex:resource");
                        try {
                            // The resource JSON is cached as "<itemId>.json" in the course folder.
                            // A write failure is only logged, and the download goes on.
                            FileUtils.writeStringToFile(new File(DownloadUtils.getDownloadDirectory(context) + "/" + appLevel.getUserId() + "/" + courseId, item.getId() + ".json"), response.toString());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Missing flags default to safe values: underProcess to false and
                        // completed to true, so metadata without them goes on to download.
                        if (response.optBoolean("galridex:underProcess", false)) {
                            return "underProcess";
                        }
                        if (!response.optBoolean("galridex:completed", true)) {
                            return "not_completed";
                        }

                        if (response.has("galridex:downloadVariants")) {
                            JSONObject downloads = response.getJSONObject("galridex:downloadVariants");
                            // Only more than one variant needs a choice. With exactly one, or
                            // none, hasQualities stays false and the download starts with an empty
                            // resolution, which uses the URL without a quality parameter.
                            if (downloads.length() > 1) {
                                hasQualities = true;
                                qualitiesJson = downloads.toString();
                            }
                        }
                        return "true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "false";
                    }
                } else {
                    return "false";
                }
            } else {
                return "no_internet";
            }

        }

        @Override
        protected void onPostExecute(String returnString) {
            super.onPostExecute(returnString);
            Toast toast;

            switch (returnString) {
                case "true":
                    // The quality picker is expected to start the download itself, for example
                    // through startDownloadService with the chosen resolution; this branch leaves
                    // the row marked as downloading.
                    if (hasQualities) {
                        listener.showQualityPicker(item.getId(), item.getTitle(), item.getType(), qualitiesJson);
                    } else {
                        try {
                            startDownloadService(item.getId(), item.getTitle(), item.getType(), "", "");
                        } catch (IllegalStateException e) {
                            toast = Toast.makeText(context, appLevel.getLocalizedString(R.string.storage_error, "storage_error"), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;

                case "Auth token do not match":
                    // Every failure branch resets the row to NONE before showing its toast, so the
                    // download can be tried again.
                    cancel(true);
                    setDownloadStatus(item.getId(), "NONE", 0);
                    toast = Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT);
                    toast.show();
                    break;

                case "no_internet":
                    setDownloadStatus(item.getId(), "NONE", 0);
                    toast = Toast.makeText(context, appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT);
                    toast.show();
                    break;

                case "false":
                    setDownloadStatus(item.getId(), "NONE", 0);
                    toast = Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT);
                    toast.show();
                    break;

                case "underProcess":
                    setDownloadStatus(item.getId(), "NONE", 0);
                    toast = Toast.makeText(context, appLevel.getLocalizedString(R.string.video_in_process_error, "video_in_process_error"), Toast.LENGTH_LONG);
                    toast.show();
                    break;

                case "not_completed":
                    setDownloadStatus(item.getId(), "NONE", 0);
                    toast = Toast.makeText(context, appLevel.getLocalizedString(R.string.video_processing_failed_error, "video_processing_failed_error"), Toast.LENGTH_LONG);
                    toast.show();
                    break;
            }
        }
    }

    /**
     * Resolves a downloadable URL for a PDF item in the background, then starts the service with
     * that URL. fileName is passed as the item type, so it becomes the saved file's name under the
     * item folder.
     */
    private class PdfDownloadTask extends AsyncTask<Void, Void, String> {

        String itemId;
        String itemTitle;
        String fileName = "book.pdf";

        private PdfDownloadTask(String itemId, String itemTitle) {
            this.itemId = itemId;
            this.itemTitle = itemTitle;
        }

        @Override
        protected String doInBackground(Void... params) {
            String fileURL = null;
            try {
                ApiResponse apiResponse = new ApiResponse("", AppUtils.DEFAULT_STATUS_CODE);
                Map<String, String> params1 = new HashMap<>();

                // Only the device id is URL-encoded here; the other query values are added as they
                // are.
                String urlPath = ApiClient.BASE_URL + "courses/" + courseId + "/pdfs/" + itemId + "/download/zip?deviceId=" + URLEncoder.encode(AppUtils.getDeviceId(context), "UTF-8") + "&orgId=" + appLevel.getOrganisationId() + "&userId=" + appLevel.getUserId() + "&authToken=" + appLevel.getSessionId() + "&mobile=mobile";

                String downloadDirectory = DownloadUtils.getDownloadDirectory(context) + "/" + ApplicationLevel.getInstance().getUserId() + "/" + courseId + "/" + itemId + ".zip";
                // DownloadUtils.downloadCourse fetches the zip to the given path and returns a
                // JSON string, or null on failure, which leads to the error path.
                String response1 = DownloadUtils.downloadCourse(context, urlPath, downloadDirectory, courseId, itemId);
                if (response1 == null)
                    return null;

                JSONObject response = new JSONObject(response1);
                // When "allowDownload" is missing or false, the URL from the first response is
                // used and the file stays "book.pdf". When it is true, the file becomes
                // "open_book.pdf" and the URL comes from a second request.
                if (!response.optBoolean("allowDownload", false)) {
                    return response.getString("url");
                } else {
                    fileName = "open_book.pdf";
                    try {
                        apiResponse = ApiClient.get("courses/" + courseId + "/pdfs/" + itemId + "/download", params1);
                    } catch (IllegalStateException | IOException e) {
                        e.printStackTrace();
                    }
                    if (apiResponse.getStatusCode() == 200) {
                        try {
                            response = new JSONObject(apiResponse.getBody());
                            return response.getString("url");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A 200 response without a readable "url" falls through to null; a non-200
                        // response falls through to fileURL, which is also null.
                        return null;
                    }
                }
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
            }
            return fileURL;
        }

        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);


            // A non-empty url makes startDownloadService skip building its own URL and save to
            // "<dir>/<userId>/<courseId>/<itemId>/<fileName>".
            if (url != null) {
                startDownloadService(itemId, itemTitle, fileName, url, "");
            } else {
                setDownloadStatus(itemId, "NONE", 0);
                showError("null");
            }


        }
    }

    /**
     * Deletes "<dir>/<userId>/<id>", recursively if it is a directory, and returns false when the
     * path does not exist or the recursive delete throws.
     */
    private boolean deleteLocalFile(String deleteCourseId) {
        boolean deleteStatus;
        String courseTocDir = DownloadUtils.getDownloadDirectory(context) + "/" + ApplicationLevel.getInstance().getUserId() + "/" + deleteCourseId;
        File courseTocDirPath = new File(courseTocDir);
        if (courseTocDirPath.exists()) {
            if (courseTocDirPath.isDirectory()) {
                try {
                    FileUtils.deleteDirectory(courseTocDirPath);
                    deleteStatus = true;
                } catch (IOException e) {
                    deleteStatus = false;
                    e.printStackTrace();
                }
            } else {
                courseTocDirPath.delete();
                deleteStatus = true;
            }
        } else {
            deleteStatus = false;
        }
        return deleteStatus;
    }

    /**
     * Returns the first item, parent or child, whose id matches exactly, or null when none matches
     * or the list is empty; setDownloadStatus stops its auto-open on null.
     */
    private CourseTocItem findItemById(String itemId) {
        if (parents.size() == 0) {
            return null;
        }
        for (CourseTocParent parent : parents) {
            if (parent.getItem().getId().equals(itemId)) {
                return parent.getItem();
            }
            if (parent.getChildList().size() > 0) {
                for (CourseTocItem item : parent.getChildList()) {
                    if (item.getId().equals(itemId)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }
}
