package app.dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.TrendsFeedItem;
import com.spbmacademy.courses.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

import api.client.ApiClient;
import api.client.ApiResponse;
import app.adapters.DiscussionFeedAdapter;
import app.adapters.TrendingFeedsAdapter;
import app.common.BlockedUsersTask;
import common.AppUtils;

/**
 * The discussion feed through DiscussionFeedAdapter, 12 posts a page: the community's posts (Home's
 * Community tab, or a trending tag's posts when FEED_TYPE is that tag) or a course's posts
 * (FROM_COURSE_TAB, the player's Discussion tab). The community's feed also lists the trending
 * tags. A screen that changes a feed sets allFeedUpdated (the "All" feeds) or groupFeedUpdated
 * (the others), and the feed reloads when it shows again.
 */
public class CommunityFragment extends Fragment {

    public static boolean allFeedUpdated;
    public static boolean groupFeedUpdated;

    private DiscussionFeedAdapter adapter;
    private TrendingFeedsAdapter trendingAdapter;
    private TextView emptyText;
    private String feedType;
    private String courseId;
    private boolean fromCourse;
    private int offset;
    private FeedTask feedTask;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discussion_feed, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        feedType = args.getString("FEED_TYPE", "All");
        fromCourse = args.getBoolean("FROM_COURSE_TAB");
        courseId = args.getString("COURSE_ID", "");
        emptyText = view.findViewById(R.id.empty_text);
        adapter = new DiscussionFeedAdapter(this, feedType, fromCourse, args.getString("CIRCLE_ID", ""), courseId,
                args.getString("ITEM_ID", ""), args.getBoolean("IS_DOWNLOADED"), args.getBoolean("IS_SAMPLE"));
        ((RecyclerView) view.findViewById(R.id.feed_list)).setAdapter(adapter);

        if (!fromCourse && feedType.equals("All")) {
            RecyclerView trendingList = view.findViewById(R.id.trending_list);
            trendingAdapter = new TrendingFeedsAdapter(requireActivity(), new ArrayList<>());
            trendingList.setAdapter(trendingAdapter);
            new FeedTask(new HashMap<>(), data -> {
                ArrayList<TrendsFeedItem> trends = new ArrayList<>();
                for (int i = 0; i < data.length(); i++)
                    trends.add(new TrendsFeedItem(data.optJSONObject(i).optString("label"), data.optJSONObject(i).optInt("count")));
                trendingAdapter.setFeeds(trends);
                trendingList.setVisibility(trends.isEmpty() ? View.GONE : View.VISIBLE);
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "feeds/trending/get");
        }
        new BlockedUsersTask(requireActivity(), list -> {
            adapter.setBlockedUsers(list);
            adapter.notifyDataSetChanged();
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        offset = 0;
        loadFeed(feedType);
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean updated = feedType.equals("All") ? allFeedUpdated : groupFeedUpdated;
        if (updated) {
            if (feedType.equals("All"))
                allFeedUpdated = false;
            else
                groupFeedUpdated = false;
            adapter.resetGroupSelection();
            adapter.refreshHeader();
            adapter.clearItems();
            offset = 0;
            loadFeed(feedType);
        }
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Asks for the next page when the loaded posts fill the page at the offset, else for the page
     * at the offset. filter is "All", a group id, "Started", "Commented", "Tagged" or the feed's
     * own type; a newer request drops the one still running.
     */
    public void loadFeed(String filter) {
        if (adapter.getItemCount() - 1 >= offset + 12)
            offset += 12;
        HashMap<String, String> params = new HashMap<>();
        params.put("feed", feedType);
        params.put("filter", filter);
        params.put("offset", String.valueOf(offset));
        params.put("limit", "12");
        if (fromCourse)
            params.put("courseId", courseId);
        if (feedTask != null)
            feedTask.cancel(true);
        feedTask = new FeedTask(params, data -> {
            DiscussionFeedAdapter.loadingMore = false;
            try {
                ArrayList<DiscussionEntity> page = parseDiscussions(data);
                if (page.isEmpty() && offset == 0)
                    showEmptyState();
                else
                    emptyText.setVisibility(View.GONE);
                adapter.addDiscussions(page);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        feedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "userfeed/get");
    }

    /** The last page was short: nothing more is asked for until the feed starts over. */
    public void onFeedEndReached() {
        DiscussionFeedAdapter.loadingMore = true;
    }

    public void showEmptyState() {
        emptyText.setVisibility(View.VISIBLE);
    }

    /** Posts as the feed and userfeed/{id}/get send them ("data"), with their comments. */
    public static ArrayList<DiscussionEntity> parseDiscussions(JSONArray data) throws JSONException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        ArrayList<DiscussionEntity> posts = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            JSONObject owner = obj.getJSONObject("owner-info");
            DiscussionEntity post = new DiscussionEntity();
            post.setFeedId(obj.getString("_id"));
            post.setOwnerId(obj.getString("ownerId"));
            post.setName(owner.optString("fname", "User"));
            post.setIsAdmin(!owner.optString("role", "student").equalsIgnoreCase("student"));
            post.setProfileImageUrl(ApiClient.BASE_URL + "profile/" + post.getOwnerId() + "/thumb");
            post.setPostHtml(obj.getString("post-html-text"));
            post.setPinned(obj.optBoolean("isPinned"));
            post.setCreatedDate(AppUtils.formatDate(obj.getJSONObject("createdDate").getString("$date"), sdf));
            post.setCourseId(obj.optString("courseId", null));
            post.setCourseItemTitle(obj.optString("courseItemTitle"));
            JSONObject image = obj.optJSONObject("image");
            if (image != null)
                post.setImage(image.getString("url"), image.getInt("width"), image.getInt("height"));
            ArrayList<CommentsEntity> comments = new ArrayList<>();
            JSONArray commentArray = obj.optJSONArray("comments");
            for (int j = 0; commentArray != null && j < commentArray.length(); j++) {
                JSONObject commentObj = commentArray.getJSONObject(j);
                JSONObject commenter = commentObj.getJSONObject("comment-owner-info");
                CommentsEntity comment = new CommentsEntity();
                comment.setCommentId(commentObj.getString("_id"));
                comment.setUserId(commentObj.getString("userId"));
                comment.setName(commenter.optString("fname", ""));
                comment.setIsAdmin(!commenter.optString("role", "student").equalsIgnoreCase("student"));
                comment.setCommentHtml(commentObj.getString("comment-html-text"));
                comment.setTime(AppUtils.formatDate(commentObj.getJSONObject("createdDate").getString("$date"), sdf));
                comment.setProfileUrl(ApiClient.BASE_URL + "profile/" + comment.getUserId() + "/thumb");
                comments.add(comment);
            }
            post.setComments(comments);
            posts.add(post);
        }
        return posts;
    }

    /** GETs a path of the reader API and hands its "data" to the fragment; a failure shows a toast. */
    private class FeedTask extends AsyncTask<String, Void, String> {
        private final HashMap<String, String> params;
        private final Consumer<JSONArray> onData;

        FeedTask(HashMap<String, String> params, Consumer<JSONArray> onData) {
            this.params = params;
            this.onData = onData;
        }

        @Override
        protected String doInBackground(String... path) {
            if (!AppUtils.isNetworkAvailable(ApplicationLevel.getInstance()))
                return "no_internet";
            try {
                ApiResponse response = ApiClient.get(path[0], params);
                return response.getStatusCode() == 200 ? response.getBody() : "false";
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String body) {
            if (!isAdded())
                return;
            ApplicationLevel app = ApplicationLevel.getInstance();
            try {
                if (!body.equals("false") && !body.equals("no_internet")) {
                    onData.accept(new JSONObject(body).getJSONArray("data"));
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(getActivity(), body.equals("no_internet")
                    ? app.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2")
                    : app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
        }
    }
}
