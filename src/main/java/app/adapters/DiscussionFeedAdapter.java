/*
 * Drives a discussion feed list in which row 0 is a header and every later row is a post from the
 * discussions list, shifted by one. The header holds a horizontal strip of group filter tags and a
 * start-discussion prompt. Selecting a tag clears the posts, resets the fragment offset and asks
 * the fragment to load the chosen filter. That filter is remembered in currentFilter, so paging,
 * which is triggered when the last post is bound, reuses it. Each post's overflow menu leads to a
 * background delete that removes the row, to report screens, or to a block dialog whose result
 * hides the post. Blocked user ids are matched against post owners whenever posts or the block
 * list arrive.
 */
package app.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.ReportBlockActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.models.BlockedUser;
import com.galridex.reader.models.BlockedUsersList;
import com.spbmacademy.courses.R;

import api.client.ApiClient;
import api.client.ApiResponse;
import common.AppUtils;
import app.common.LinkClickMethod;
import app.common.SessionUtility;
import app.dialogs.CommunityFragment;
import app.dialogs.ReportBlockDialogFragment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscussionFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Posts in display order. Adapter position p maps to index p - 1, because position 0 is always
     * the header.
     */
    private final ArrayList<DiscussionEntity> discussions = new ArrayList<>();
    /**
     * Filter tags for the header strip, shared by this adapter and GroupTagAdapter. They are only
     * appended or reflagged, never cleared, so they survive clearItems and feed reloads.
     */
    private final ArrayList<GroupEntity> groups = new ArrayList<>();
    private final String circleId;
    /**
     * Filter given at construction and never changed. It decides the header layout, which menu
     * items appear, how tag taps map to a load, and which update flag a delete sets. It is always
     * compared to "All" case-insensitively.
     */
    private final String filter;
    /**
     * Filter of the most recent load. loadFilteredFeed sets it, resetGroupSelection restores it to
     * filter, and maybeLoadMore reuses it so later pages stay on the same filter.
     */
    private String currentFilter;
    private final String courseId;
    private final String itemId;
    /**
     * Static, so one value is shared by every adapter instance. This class sets it to true before
     * requesting a page and never sets it back. While it is true, binding the last post requests
     * no further page.
     */
    public static boolean loadingMore;
    private final CommunityFragment fragment;
    private RequestManager glideManager;
    /**
     * Most recent delete; starting a new delete cancels this one first.
     */
    private DeletePostTask deleteTask;
    /**
     * Spinner shared by deletes. It is built lazily in onPreExecute and set to null on dismiss, so
     * the next delete builds a fresh one.
     */
    private ProgressDialog progressDialog;
    private final ApplicationLevel app;
    private final SessionUtility session;
    private final boolean isCourse;
    private final boolean isDownloaded;
    private final boolean isSample;
    private final String userId;
    /**
     * Read from the session once. Tutors skip the group-membership check when starting a
     * discussion, and in a non-course "All" feed the tag strip is hidden for them.
     */
    private boolean isTutor = false;
    /**
     * One instance reused for every post bind. Each bind clones the row's constraints into it, so
     * nothing carries over between rows.
     */
    private final ConstraintSet constraintSet = new ConstraintSet();

    private ArrayList<BlockedUser> blockedUsers;

    /**
     * Captures the feed's configuration and resolves the app and session singletons once. Glide is
     * bound to the fragment's context if it has one, else to its activity. If neither is attached,
     * glideManager stays null and every image load at bind time is skipped.
     */
    public DiscussionFeedAdapter(CommunityFragment fragment,
                                 String filter,
                                 boolean isCourse,
                                 String circleId,
                                 String courseId,
                                 String itemId,
                                 boolean isDownloaded,
                                 boolean isSample) {
        this.circleId = circleId;
        this.filter = filter;
        this.currentFilter = filter;
        this.courseId = courseId;
        this.itemId = itemId;
        this.fragment = fragment;
        this.isCourse = isCourse;
        this.isDownloaded = isDownloaded;
        this.isSample = isSample;

        app = ApplicationLevel.getInstance();
        session = SessionUtility.getInstance(fragment.getActivity());

        userId = app.getUserId();

        if (fragment.getContext() != null) {
            this.glideManager = Glide.with(fragment.getContext());
        } else if (fragment.getActivity() != null) {
            this.glideManager = Glide.with(fragment.getActivity());
        }

        if (session.isTutor()) {
            isTutor = true;
        }
    }

    /**
     * Fetches enabled discussion groups off the main thread and hands them to the callback on the
     * main thread. On a 200 reply with a parsable "data" array, the list starts with an active
     * synthetic "All" tag, then one inactive tag per array element. Any other outcome yields an
     * empty or partly filled list.
     */
    private class FetchGroupsTask extends AsyncTask<String, String, ArrayList<GroupEntity>> {
        GroupsCallback callback;

        private void setCallback(GroupsCallback callback) {
            this.callback = callback;
        }

        @Override
        protected ArrayList<GroupEntity> doInBackground(String... params) {
            // Placeholder reply, so a request that throws still leaves an object for the status
            // check below instead of a null.
            ApiResponse reports_response = new ApiResponse("", AppUtils.defaultStatusCode);
            HashMap<String, String> reports_params = new HashMap<>();

            try {
                reports_response = ApiClient.get("/circles/discussions/enabled/get", reports_params);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            ArrayList<GroupEntity> groupsList = new ArrayList<>();

            if (reports_response.getStatusCode() == 200) {
                try {
                    JSONObject resultObj = new JSONObject(reports_response.getBody());
                    JSONArray jsonArray = resultObj.getJSONArray("data");

                    // The padded name "  All  " still matches "All" in onGroupSelected and
                    // onStartDiscussionClick's logic, because selection trims before comparing;
                    // the id is "All" as well.
                    GroupEntity entity = new GroupEntity();
                    entity.setGroupId("All");
                    entity.setGroupName("  All  ");
                    entity.setIsActive(true);

                    groupsList.add(entity);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        GroupEntity feedentity = new GroupEntity();
                        JSONObject obj = jsonArray.getJSONObject(i);

                        feedentity.setGroupId(obj.getString("_id"));
                        feedentity.setGroupName(obj.getString("name"));
                        feedentity.setIsActive(false);

                        groupsList.add(feedentity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return groupsList;
        }

        @Override
        protected void onPostExecute(ArrayList<GroupEntity> groups) {
            // With no callback set, the fetched list is dropped.
            if (callback != null)
                callback.onGroupsLoaded(groups);
        }
    }

    /**
     * Makes only the first tag active and restores currentFilter to the constructor filter. With
     * no tags loaded it does nothing. It does not notify, so the strip shows the change on its
     * next bind.
     */
    public void resetGroupSelection() {
        if (groups != null && groups.size() > 0) {
            for (GroupEntity group : groups)
                group.setIsActive(false);

            groups.get(0).setIsActive(true);
            currentFilter = filter;
        }
    }

    /**
     * Adapter for the header's tag strip. It reads and writes the outer groups list directly and
     * receives fetched tags through GroupsCallback.
     */
    private class GroupTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements GroupsCallback {
        private FetchGroupsTask fetchTask;

        /**
         * Cancelling a pending fetch means its onPostExecute never runs, so only the newest fetch
         * appends tags; this avoids duplicate sets.
         */
        private void loadGroups() {
            if (fetchTask != null) {
                fetchTask.cancel(true);
            }

            fetchTask = new FetchGroupsTask();
            fetchTask.setCallback(this);
            // The thread-pool executor runs this fetch alongside other AsyncTasks instead of
            // queueing it behind them.
            fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.textview_with_rounded_end_gray,
                    parent, false);
            return new TagViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final TagViewHolder tvHolder = (TagViewHolder) holder;
            // Here position indexes groups directly; the header offset applies only to the outer
            // adapter.
            final GroupEntity entity = groups.get(position);
            tvHolder.tagText.setText(entity.getGroupName());
            if (!entity.isActive())
                tvHolder.tagText.setBackgroundResource(R.drawable.bg_rounded_end_gray);
            else
                tvHolder.tagText.setBackgroundResource(R.drawable.bg_rounded_left_right);

            // The click handler captures the entity and position of this bind; they are refreshed
            // on every rebind.
            tvHolder.tagText.setOnClickListener(v -> onGroupSelected(entity, position, v));
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        /**
         * Tapping the already active tag does nothing. Otherwise the tapped tag becomes the only
         * active one, and posts and offset are reset before the load. The trimmed "All" tag always
         * loads the constructor filter. Course feeds and non-"All" feeds load the tag name; a
         * non-course "All" feed loads the group id. Example: in a non-course "All" feed, tapping a
         * fetched tag with id "g1" loads "g1". In a course feed, tapping "Started" loads
         * "Started". The strip repaints because clearItems rebinds the header, and that bind calls
         * populateGroups.
         */
        private void onGroupSelected(GroupEntity entity, int position, View view) {
            if (!entity.isActive()) {
                for (GroupEntity ent : groups)
                    ent.setIsActive(false);

                groups.get(position).setIsActive(true);

                clearItems();
                fragment.setOffset(0);

                if (isCourse) {
                    if (entity.getGroupName().trim().equalsIgnoreCase("All"))
                        loadFilteredFeed(filter);
                    else
                        loadFilteredFeed(entity.getGroupName());
                } else {
                    if (filter.equalsIgnoreCase("All")) {
                        if (entity.getGroupName().trim().equalsIgnoreCase("All"))
                            loadFilteredFeed(filter);
                        else
                            loadFilteredFeed(entity.getGroupId());
                    } else {
                        if (entity.getGroupName().trim().equalsIgnoreCase("All"))
                            loadFilteredFeed(filter);
                        else
                            loadFilteredFeed(entity.getGroupName());
                    }
                }
            }
        }

        /**
         * Fills the tags only while the list is empty, then notifies. It runs on every header
         * bind, so later binds just renotify. A course feed gets All (active), Started, Commented
         * and Tagged. A non-course "All" feed starts an async fetch and returns without notifying;
         * while that list is still empty, each header bind restarts the fetch. Any other filter
         * gets Started (active), Commented and Tagged, with no All tag.
         */
        public void populateGroups() {
            //add groups

            if (groups.size() == 0) {
                if (isCourse) {
                    GroupEntity entityAll = new GroupEntity();
                    entityAll.setGroupName("All");
                    // The fixed tags carry empty ids, because selection uses their names, not
                    // their ids.
                    entityAll.setGroupId("");
                    entityAll.setIsActive(true);

                    groups.add(entityAll);

                    GroupEntity entityStarted = new GroupEntity();
                    entityStarted.setGroupName("Started");
                    entityStarted.setGroupId("");
                    entityStarted.setIsActive(false);

                    groups.add(entityStarted);

                    GroupEntity entityCommented = new GroupEntity();
                    entityCommented.setGroupName("Commented");
                    entityCommented.setGroupId("");
                    entityCommented.setIsActive(false);

                    groups.add(entityCommented);

                    GroupEntity entityTagged = new GroupEntity();
                    entityTagged.setGroupName("Tagged");
                    entityTagged.setGroupId("");
                    entityTagged.setIsActive(false);

                    groups.add(entityTagged);
                } else {
                    if (filter.equalsIgnoreCase("All")) {
                        loadGroups();
                        return;
                    } else {
                        GroupEntity entityStarted = new GroupEntity();
                        entityStarted.setGroupName("Started");
                        entityStarted.setGroupId("");
                        entityStarted.setIsActive(true);

                        groups.add(entityStarted);

                        GroupEntity entityCommented = new GroupEntity();
                        entityCommented.setGroupName("Commented");
                        entityCommented.setGroupId("");
                        entityCommented.setIsActive(false);

                        groups.add(entityCommented);

                        GroupEntity entityTagged = new GroupEntity();
                        entityTagged.setGroupName("Tagged");
                        entityTagged.setGroupId("");
                        entityTagged.setIsActive(false);

                        groups.add(entityTagged);
                    }
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public void onGroupsLoaded(ArrayList<GroupEntity> groups) {
            addGroups(groups);
        }

        /**
         * Appends rather than replaces. A null list adds nothing but still triggers a repaint.
         */
        public void addGroups(ArrayList<GroupEntity> items) {
            if (items != null) groups.addAll(items);

            notifyDataSetChanged();
        }

        private class TagViewHolder extends RecyclerView.ViewHolder {
            private final TextView tagText;

            public TagViewHolder(View view) {
                super(view);

                tagText = view.findViewById(R.id.tag_textview);
            }
        }
    }

    /**
     * Caches the views of one post row. When the owner is blocked, container is hidden and
     * unblockText is shown in its place.
     */
    private static class PostViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatTextView unblockText;
        private final TextView courseItemTag;
        private final View dot;
        private final ConstraintLayout container;
        private final ImageView avatar;
        private final ImageView feedImage;
        private final ImageView dropDownIcon;
        private final TextView profileName;
        private final TextView timestamp;
        private final TextView questionText;
        private final TextView answerButton;
        private final TextView commentsCount;
        private final ImageView pinIcon;

        private PostViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(us.zoom.videomeetings.R.id.linearLayout);

            avatar = itemView.findViewById(R.id.profile_pic);
            feedImage = itemView.findViewById(R.id.feed_image);

            dropDownIcon = itemView.findViewById(R.id.drop_down_icon);
            pinIcon = itemView.findViewById(R.id.pin_icon);

            profileName = itemView.findViewById(R.id.profile_name);
            courseItemTag = (TextView) itemView.findViewById(R.id.course_item_tag);
            timestamp = itemView.findViewById(R.id.timestamp);

            questionText = itemView.findViewById(R.id.txt_question);
            answerButton = itemView.findViewById(R.id.btn_answer);
            commentsCount = itemView.findViewById(R.id.txt_comments_count);

            unblockText = itemView.findViewById(R.id.txt_unblock);

            dot = itemView.findViewById(R.id.dot);
        }
    }

    /**
     * Only position 0 is the header, even for an empty feed, since getItemCount always adds one
     * row.
     */
    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * Takes an index into discussions, which is the adapter position minus one, not an adapter
     * position.
     */
    private boolean isLastItem(int position) {
        return discussions.size() - 1 == position;
    }

    /**
     * Each header holder builds its own GroupTagAdapter once. The tags themselves live in the
     * outer groups list, so a recreated holder shows the same tags.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final GroupTagAdapter groupAdapter;
        private final ImageView avatar;
        private final TextView profileName;
        private final LinearLayout questionContainer;
        private final RecyclerView groupsRecycler;
        private final View divider1;
        private final View divider2;

        private HeaderViewHolder(View itemView) {
            super(itemView);

            final Context context = itemView.getContext();

            groupsRecycler = itemView.findViewById(R.id.discussion_groups_recycler_view);
            avatar = itemView.findViewById(R.id.profile_pic);
            profileName = itemView.findViewById(R.id.profile_name);
            questionContainer = itemView.findViewById(R.id.post_question_container);
            divider1 = itemView.findViewById(R.id.devider1);
            divider2 = itemView.findViewById(R.id.devider2);

            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context,
                    RecyclerView.HORIZONTAL, false);
            groupsRecycler.setLayoutManager(linearLayoutManager);
            // Turning off nested scrolling keeps the horizontal strip from taking part in the
            // outer list's vertical scrolling.
            groupsRecycler.setNestedScrollingEnabled(false);

            groupAdapter = new GroupTagAdapter();
            groupsRecycler.setAdapter(groupAdapter);
        }
    }

    /**
     * Checks run in this order. First, a non-course, non-tutor user with at most one tag gets a
     * toast and stops; for example, a fetch that returned only the synthetic "All" tag gives a
     * size of 1. Second, sample access gets an enroll toast and stops. Otherwise the compose
     * screen opens. The course extras are added only for course feeds. Tutors get the IS_COURSE
     * flag, and everyone else gets the whole groups list, active flags included.
     */
    private void onStartDiscussionClick(View view) {
        if (!isCourse) {
            if (!isTutor && (groups == null || groups.size() <= 1)) {
                Toast.makeText(fragment.getActivity(),
                        app.getLocalizedString(R.string.user_not_part_of_any_group_alert, "user_not_part_of_any_group_alert"),
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (isSample) {

            Toast.makeText(fragment.getActivity(),
                    app.getLocalizedString(R.string.enroll_in_course_alert, "enroll_in_course_alert"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        final Intent intent = new
                Intent(fragment.getActivity(), StartDiscussionActivity.class);
        // Builds the current user's thumbnail address from the user id; the header avatar uses the
        // same pattern.
        final String profileUrl = "https://academy.example/readerapi/profile/" + app.getUserId() + "/thumb";
        intent.putExtra("profile_url", profileUrl);
        if (isCourse) {
            intent.putExtra("IS_COURSE_DOWNLOADED", isDownloaded);
            intent.putExtra("IS_FROM_COURSE", true);
            intent.putExtra("CIRCLE_ID", circleId);
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("ITEM_ID", itemId);
        }
        if (isTutor) {
            intent.putExtra("IS_COURSE", true);
        } else {
            intent.putExtra("groups_data", groups);
        }
        fragment.getActivity().startActivity(intent);
    }

    /**
     * Shares its target screen with the comment-count link.
     */
    private void onAnswerClick(DiscussionEntity entity, View view) {
        openCommentDetail(entity);
    }

    private void onViewCommentsClick(DiscussionEntity entity, View view) {
        openCommentDetail(entity);
    }

    /**
     * Sends the whole post entity. The course context extras, sample flag included, are added only
     * for course feeds.
     */
    private void openCommentDetail(DiscussionEntity entity) {
        final Intent intent = new Intent(fragment.getActivity(), CommentDetailActivity.class);
        intent.putExtra("comments_data", entity);
        if (isCourse) {
            intent.putExtra("IS_COURSE_DOWNLOADED", isDownloaded);
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("ITEM_ID", itemId);
            intent.putExtra("IS_SAMPLE", isSample);
        }
        fragment.getActivity().startActivity(intent);
    }

    /**
     * Reached by tapping the feed image. It sends the same extras as openCommentDetail but opens
     * the post detail screen.
     */
    private void openPostDetail(DiscussionEntity entity, View view) {
        final Intent intent = new Intent(fragment.getActivity(), PostDetailActivity.class);
        intent.putExtra("comments_data", entity);
        if (isCourse) {
            intent.putExtra("IS_COURSE_DOWNLOADED", isDownloaded);
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("ITEM_ID", itemId);
            intent.putExtra("IS_SAMPLE", isSample);
        }
        fragment.getActivity().startActivity(intent);
    }

    /**
     * index is the post's place in discussions and is used by delete; position is the adapter
     * position and is used to refresh the row after a block. Report post, report user and block
     * appear only in an "All" feed, on posts by other users that are not admin posts. Delete is
     * decided on its own and appears only on the user's own posts. Example: someone else's post in
     * a group-filtered feed shows no items at all.
     */
    private void showOverflowMenu(final DiscussionEntity entity, final int index, final int position, View view) {

        PopupMenu popup = new PopupMenu(fragment.getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.discussion_overflow_menu, popup.getMenu());

        MenuItem menuItem1 = popup.getMenu().findItem(R.id.report_post);
        MenuItem menuItemDelete = popup.getMenu().findItem(R.id.delete_post);
        MenuItem menuItem3 = popup.getMenu().findItem(R.id.report_user);
        MenuItem menuItem4 = popup.getMenu().findItem(R.id.block_user);

        menuItem1.setTitle(app.getLocalizedString(R.string.reportabuse, "reportabuse"));
        menuItemDelete.setTitle(app.getLocalizedString(R.string.delete_post, "delete_post"));
        menuItem3.setTitle(app.getLocalizedString(R.string.reportuser, "reportuser"));
        menuItem4.setTitle(app.getLocalizedString(R.string.block_user, "block_user"));

        if (filter.equalsIgnoreCase("All") && !entity.getOwnerId().equalsIgnoreCase(userId) && !entity.isAdmin()) {
            menuItem3.setVisible(true);
            menuItem1.setVisible(true);
            menuItem4.setVisible(true);
        } else {
            menuItem1.setVisible(false);
            menuItem3.setVisible(false);
            menuItem4.setVisible(false);
        }

        menuItemDelete.setVisible(entity.getOwnerId().equalsIgnoreCase(userId));

        popup.setOnMenuItemClickListener(item -> onOverflowItemClick(index, entity, position, item));

        // force the popup to show menu icons through its internal helper
        Field mFieldPopup = null;
        // Any failure in the reflective lookup or call is swallowed, so the menu still opens, only
        // without forced icons.
        try {
            mFieldPopup = PopupMenu.class.getDeclaredField("d");
            mFieldPopup.setAccessible(true);

            Object menuPopupHelper = mFieldPopup.get(popup);
            Method setForceIcons = menuPopupHelper.getClass().getDeclaredMethod(
                    "setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuPopupHelper, true);
        } catch (Exception e1) {
        }

        popup.show();
    }

    /**
     * Always returns false. Report user refuses admin posts again, on top of the menu already
     * hiding it. Report post needs a logged-in session and otherwise shows a login toast. Block
     * opens a dialog that cannot be dismissed by cancelling.
     */
    private boolean onOverflowItemClick(final int index, final DiscussionEntity entity, final int position, MenuItem menuItem) {
        //Menu Items
        if (menuItem.getItemId() == R.id.delete_post) {
            deletePost(index, entity.getFeedId());
        } else if (menuItem.getItemId() == R.id.report_user) {
            if (entity.isAdmin())
                return false;

            final Intent intent = new Intent(fragment.getActivity(), ReportBlockActivity.class)
                    .putExtra("IS_REPORT_USER", true)
                    .putExtra("FEED_ID", entity.getFeedId())
                    .putExtra("COURSE_ID", entity.getCourseId())
                    .putExtra("userID", entity.getOwnerId());
            fragment.getActivity().startActivity(intent);
        } else if (menuItem.getItemId() == R.id.report_post) {
            if (session.isLoggedIn()) {
                final Intent intent = new Intent(fragment.getActivity(), ReportBlockActivity.class)
                        .putExtra("IS_REPORT_POST", true)
                        .putExtra("FEED_ID", entity.getFeedId())
                        .putExtra("COURSE_ID", entity.getCourseId());
                fragment.getActivity().startActivity(intent);
            } else {
                Toast.makeText(fragment.getActivity(),
                        app.getLocalizedString(R.string.default_login_alert, "default_login_alert"), Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (menuItem.getItemId() == R.id.block_user) {
            // The dialog's result flags only this post and refreshes its row; other posts by the
            // same owner keep their state until the next bind.
            ReportBlockDialogFragment reportBlockDialogFragment = ReportBlockDialogFragment.Companion.newInstance((userId, isBlocked) -> {
                applyBlockResult(entity, position, userId, isBlocked);
            });

            reportBlockDialogFragment.setCancelable(false);
            final Bundle bundle = new Bundle();
            bundle.putString("userID", entity.getOwnerId());
            bundle.putString("NAME", entity.getName());
            bundle.putBoolean("IS_BLOCK_USER", true);
            reportBlockDialogFragment.setArguments(bundle);
            reportBlockDialogFragment.show(fragment.getActivity().getSupportFragmentManager(), "");

        }

        return false;
    }

    /**
     * Stores the dialog's blocked flag on the post and rebinds just that row, which swaps in the
     * unblock prompt.
     */
    private void applyBlockResult(DiscussionEntity entity, int position, String userId, boolean isBlocked) {
        entity.setBlockedUser(isBlocked);
        notifyItemChanged(position);
    }

    /**
     * Assumes pages of 12 posts. With fewer than 12 posts nothing happens. If the count is below
     * offset + 12, the last page came back short and the fragment is told the end was reached;
     * otherwise the next page is requested. Example: with offset 12, 24 posts requests more, while
     * 20 posts reports the end.
     */
    private void maybeLoadMore() {
        if (discussions.size() < 12) {
            return;
        }

        if (discussions.size() < fragment.getOffset() + 12) {
            fragment.onFeedEndReached();
        } else {
            loadingMore = true;
            fragment.loadFeed(currentFilter);
        }
    }

    /**
     * The filter is recorded before loading so that later pages fetched by maybeLoadMore use it.
     */
    private void loadFilteredFeed(String feedFilter) {
        currentFilter = feedFilter;
        fragment.loadFeed(feedFilter);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        // View type 0 is the header and 1 is a post, matching getItemViewType.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.discussion_feed_item_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.discussion_feed_item, parent, false);
            return new PostViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final RecyclerView.ViewHolder e = holder;
        if (e instanceof PostViewHolder) {
            // Converts the adapter position to a list index by skipping the header row.
            final int entityPos = position - 1;
            // Paging starts when the last post is bound and no page load is already marked in
            // flight.
            if (isLastItem(entityPos) && !loadingMore) {
                maybeLoadMore();
            }

            final PostViewHolder itemView = (PostViewHolder) e;
            final DiscussionEntity item = discussions.get(entityPos);
            // Check item blocked

            if (item.isBlockedUser()) {
                itemView.container.setVisibility(View.GONE);
                itemView.unblockText.setVisibility(View.VISIBLE);
                itemView.unblockText.setOnClickListener(vv -> {
                    showUnblockDialog(item, position, vv);
                });
            } else {
                itemView.container.setVisibility(View.VISIBLE);
                itemView.unblockText.setVisibility(View.GONE);
            }

            // The prompt is rebuilt on every bind, even when it stays hidden. It is a gray message
            // followed by a space and the unblock label.
            Spannable content = new SpannableString(app.getLocalizedString(R.string.post_hidden_msg, "post_hidden_msg"));
            content.setSpan(new ForegroundColorSpan(Color.parseColor("#49454F")), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            itemView.unblockText.setText(content);
            // Append the unblock action in bold
            String suffix = app.getLocalizedString(R.string.unblock_them, "unblock_them");
            StyleSpan iss = new StyleSpan(android.graphics.Typeface.BOLD);
            content = new SpannableString(" " + app.getLocalizedString(R.string.unblock_them, "unblock_them"));
            content.setSpan(new ForegroundColorSpan(ContextCompat.getColor(fragment.getActivity(), us.zoom.videomeetings.R.color.colorPrimary)), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The bold span covers the leading space plus the label, so suffix.length() + 1 equals
            // the whole appended text's length.
            content.setSpan(iss, 0, suffix.length() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            itemView.unblockText.append(content);

            // Captures both the list index and the adapter position for the menu actions.
            itemView.dropDownIcon.setOnClickListener(v -> showOverflowMenu(item, entityPos, position, v));

            if (item.isPinned())
                itemView.pinIcon.setVisibility(View.VISIBLE);
            else
                itemView.pinIcon.setVisibility(View.GONE);

            // Add course item title
            if (!item.getCourseItemTitle().isEmpty()) {
                itemView.courseItemTag.setText(item.getCourseItemTitle());
                itemView.dot.setVisibility(View.VISIBLE);
                itemView.courseItemTag.setVisibility(View.VISIBLE);
            } else {
                itemView.dot.setVisibility(View.GONE);
                itemView.courseItemTag.setVisibility(View.GONE);
            }

            if (glideManager != null) {
                glideManager.load(item.getProfileImageUrl())
                        .apply(RequestOptions.circleCropTransform())
                        .placeholder(R.drawable.avatar)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(itemView.avatar);
            }

            if (item.getImgUrl() != null) {
                // Sets the image's aspect ratio from the post's stored size before loading. For
                // example, width 800 and height 600 give "800:600", so the row is sized before the
                // image arrives. The clone, modify, applyTo order writes the change back to this
                // row only.
                constraintSet.clone(itemView.container);
                constraintSet.setDimensionRatio(itemView.feedImage.getId(), String.format("%d:%d", item.getImgWidth(), item.getImgHeight()));
                constraintSet.applyTo(itemView.container);

                if (glideManager != null) {
                    glideManager.load(item.getImgUrl())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .override(Integer.MIN_VALUE)
                            .into(itemView.feedImage);
                }

                itemView.feedImage.setVisibility(View.VISIBLE);
            } else {
                itemView.feedImage.setVisibility(View.GONE);
            }

            itemView.profileName.setText(item.getName());
            // badge after the name for admin posts
            if (item.isAdmin()) {
                itemView.profileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 2131232359, 0);
            } else {
                // Clears the badge explicitly, because a recycled holder may still carry it from
                // an admin post.
                itemView.profileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // The movement method is set before the text so that links in the HTML body come
            // through this handler. Links under the session base URL open through ACTION_VIEW.
            // Relative "/s/" links are given a host and opened externally. Any other link goes to
            // the app's link opener, or to ACTION_VIEW when there is none. Any exception, such as
            // no activity to handle the intent, is printed and ignored.
            itemView.questionText.setMovementMethod(new LinkClickMethod() {
                @Override
                public void onLinkClicked(String url) {
                    try {
                        if (url.startsWith(session.getBaseUrl())) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            itemView.questionText.getContext().startActivity(intent);
                        } else if (url.startsWith("/s/")) {
                            url = "https://academy.example/readerapi/".replace("/readerapi/", "") + url;
                            AppUtils.openExternalUrl(itemView.questionText.getContext(), url, false);
                        } else {
                            final AppUtils.LinkOpener externalLinkOpener = AppUtils.getLinkOpener(itemView.questionText.getContext());
                            if (externalLinkOpener != null)
                                externalLinkOpener.a(itemView.questionText.getContext(),
                                        Uri.parse(url));
                            else {
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                itemView.questionText.getContext().startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The body is stored as HTML, so its anchors become clickable spans for the movement
            // method above.
            itemView.questionText.setText(Html.fromHtml(item.getPostHtml()));
            itemView.answerButton.setText(app.getLocalizedString(R.string.comment, "comment"));
            itemView.timestamp.setText(item.getCreatedDate());

            // INVISIBLE rather than GONE keeps the label's space, so rows with and without
            // comments keep the same layout.
            if (item.getComments() != null && item.getComments().size() > 0) {
                itemView.commentsCount.setText(app.getLocalizedFormat(R.string.view_comment, "view_comment", item.getComments().size()));
                itemView.commentsCount.setVisibility(View.VISIBLE);
            } else {
                itemView.commentsCount.setVisibility(View.INVISIBLE);
            }

            // Listeners are reassigned on each bind so that a recycled row acts on its current
            // post.
            itemView.commentsCount.setOnClickListener(v -> onViewCommentsClick(item, v));
            itemView.answerButton.setOnClickListener(v -> onAnswerClick(item, v));
            itemView.feedImage.setOnClickListener(v -> openPostDetail(item, v));
        } else if (e instanceof HeaderViewHolder) {
            HeaderViewHolder itemView = (HeaderViewHolder) e;
            // The tag strip shows unless this is a non-course tutor feed filtered on "All".
            // populateGroups runs only when the strip is shown.
            if (isCourse || !isTutor || !filter.equalsIgnoreCase("All")) {
                itemView.groupAdapter.populateGroups();
                itemView.groupsRecycler.setVisibility(View.VISIBLE);
            } else {
                itemView.groupsRecycler.setVisibility(View.GONE);
            }

            if (isCourse) {
                itemView.profileName.setText(app.getLocalizedString(R.string.enter_chat_hint, "enter_chat_hint"));
            } else {
                itemView.profileName.setText(app.getLocalizedString(R.string.start_discussion_label, "start_discussion_label"));
            }
            if (glideManager != null) {
                final String profileUrl = "https://academy.example/readerapi/profile/" + app.getUserId() + "/thumb";
                glideManager.load(profileUrl)
                        .apply(RequestOptions.circleCropTransform())
                        .placeholder(R.drawable.avatar)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(itemView.avatar);
            }

            itemView.questionContainer.setOnClickListener(v -> onStartDiscussionClick(v));

            // filter is fixed for the adapter's lifetime, so these views never need to be made
            // visible again.
            if (!filter.equalsIgnoreCase("All")) {
                itemView.questionContainer.setVisibility(View.GONE);
                itemView.divider1.setVisibility(View.GONE);
                itemView.divider2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirrors the block flow with the unblock flag. The dialog's result is written back to this
     * post only.
     */
    private void showUnblockDialog(DiscussionEntity item, int position, View v) {
        ReportBlockDialogFragment reportBlockDialogFragment = ReportBlockDialogFragment.Companion.newInstance((userId, isBlocked) -> {
            applyUnblockResult(item, position, userId, isBlocked);
        });

        reportBlockDialogFragment.setCancelable(false);
        final Bundle bundle = new Bundle();
        bundle.putString("userID", item.getOwnerId());
        bundle.putString("NAME", item.getName());
        bundle.putBoolean("IS_UNBLOCK_USER", true);
        reportBlockDialogFragment.setArguments(bundle);
        reportBlockDialogFragment.show(fragment.getActivity().getSupportFragmentManager(), "");
    }

    /**
     * Stores the returned flag and rebinds the row, so an unblocked post shows its body again.
     */
    private void applyUnblockResult(DiscussionEntity item, int position, String userId, boolean isBlocked) {
        item.setBlockedUser(isBlocked);
        notifyItemChanged(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 returns the header type; every other row is a post.
        if (isHeaderPosition(position)) {
            return 0;
        }
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it shifts whenever rows are inserted or removed above it.
        return position;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so the count is 1 even with no posts.
        return discussions.size() + 1;
    }

    /**
     * Rebinds only the header, which reruns populateGroups and refreshes the avatar.
     */
    public void refreshHeader() {
        notifyItemChanged(0);
    }

    /**
     * Appends a page, then reapplies the block list so new posts by blocked owners arrive hidden,
     * and finally repaints everything.
     */
    public void addDiscussions(ArrayList<DiscussionEntity> discussionEntities) {
        discussions.addAll(discussionEntities);
        applyBlockedUsers();
        notifyDataSetChanged();
    }

    /**
     * Empties the posts but keeps the tags. The header row remains, so the list still has one
     * item.
     */
    public void clearItems() {
        discussions.clear();
        notifyDataSetChanged();
    }

    /**
     * Deletes one post on the server. It reports back as one of "true", "false", "no_internet" or
     * the auth-mismatch text, and the UI thread acts on that. position is an index into
     * discussions, not an adapter position.
     */
    public class DeletePostTask extends AsyncTask<String, Void, String> {
        int position;

        DeletePostTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPostExecute(String succeed) {
            super.onPostExecute(succeed);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // On success, the static update flag for the feed type is set, the post is removed at
            // its stored index, and the empty state is shown when no posts remain. An auth
            // mismatch logs the user out and closes the activity.
            switch (succeed) {
                case "true":
                    if (filter.equalsIgnoreCase("All"))
                        CommunityFragment.allFeedUpdated = true;
                    else
                        CommunityFragment.groupFeedUpdated = true;

                    discussions.remove(position);
                    notifyDataSetChanged();

                    if (discussions.size() == 0) {
                        fragment.showEmptyState();
                    }

                    break;
                default:
                    Toast.makeText(fragment.getActivity(),
                            app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                            Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    Toast.makeText(fragment.getActivity(),
                            app.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"),
                            Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    cancel(true);
                    AppUtils.logout(fragment.getActivity());
                    fragment.getActivity().finish();
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //on UI THREAD

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(fragment.getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(app.getLocalizedString(R.string.deleting_post, "deleting_post"));
            }

            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Connectivity is checked first, so no request is sent while offline.
            if (AppUtils.isNetworkAvailable(fragment.getActivity())) {
                ApiResponse response;
                HashMap<String, String> obj_params = new HashMap<>();

                try {
                    response = ApiClient.post("/activities/" + params[0] + "/delete", obj_params);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                // The auth mismatch is detected by exact body text before the status code is
                // checked, so it wins even on a 200 reply.
                if (response.getBody().equals("Auth token do not match"))
                    return "Auth token do not match";
                else if (response.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }
            } else {
                return "no_internet";
            }
        }
    }

    /**
     * Cancelling the previous task stops its onPostExecute, so only the latest delete removes a
     * row or dismisses the spinner.
     */
    private void deletePost(int position, String id) {
        if (deleteTask != null) {
            deleteTask.cancel(true);
        }
        deleteTask = new DeletePostTask(position);
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
    }

    /**
     * Lets FetchGroupsTask deliver its result on the main thread without depending on
     * GroupTagAdapter.
     */
    private interface GroupsCallback {
        void onGroupsLoaded(ArrayList<GroupEntity> groups);
    }

    /**
     * Returns the live list itself, so callers see and share later changes to the tags.
     */
    public ArrayList<GroupEntity> getGroups() {
        return groups;
    }

    /**
     * Stores the list and flags the posts currently loaded. It does not notify, so the rows change
     * on their next bind.
     */
    public void setBlockedUsers(BlockedUsersList blockedUsersList) {
        this.blockedUsers = blockedUsersList;
        applyBlockedUsers();
    }

    /**
     * Only sets flags to true; it never clears one. Ids are compared exactly with equals. A null
     * block list changes nothing. Example: with blocked id u1 and posts owned by u1, u2 and u1,
     * the posts at indices 0 and 2 are flagged.
     */
    void applyBlockedUsers() {
        if (blockedUsers == null) return;

        for (BlockedUser blockedUser : blockedUsers) {
            for (int i = 0; i < discussions.size(); i++) {
                if (blockedUser.getUserId().equals(discussions.get(i).getOwnerId())) {
                    discussions.get(i).setBlockedUser(true);
                }
            }
        }
    }
}
