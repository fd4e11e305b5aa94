/*
 * Shows trending hashtags in a RecyclerView, one text row per item in the form "#label (count)".
 * Tapping a row opens TrendingFeedsActivity for that trend. The list comes from the constructor
 * and can be replaced with setFeeds, which redraws every row.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.TrendingFeedsActivity;
import com.galridex.reader.entities.TrendsFeedItem;
import com.spbmacademy.courses.R;

import java.util.ArrayList;

public class TrendingFeedsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Replaced as a whole by setFeeds. getItemCount and onBindViewHolder read it directly, so it
     * must not be null.
     */
    private ArrayList<TrendsFeedItem> feeds;

    private Context context;

    public TrendingFeedsAdapter(Context context, ArrayList<TrendsFeedItem> feeds) {
        this.context = context;
        this.feeds = feeds;
    }

    private void openFeed(TrendsFeedItem clickedItem, View view) {
        Intent trendingFeedIntent = new Intent(context, TrendingFeedsActivity.class);
        // The trend label itself is passed as FEED_ID.
        trendingFeedIntent.putExtra("FEED_ID", clickedItem.getTrendLabel());
        context.startActivity(trendingFeedIntent);
    }

    public void setFeeds(ArrayList<TrendsFeedItem> feeds) {
        this.feeds = feeds;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return feeds.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TrendingFeedViewHolder viewHolder = (TrendingFeedViewHolder) holder;
        TrendsFeedItem clickedItem = feeds.get(position);
        // A label news with count 5 shows as #news (5).
        viewHolder.hashTagText.setText("#" + clickedItem.getTrendLabel() + " (" + clickedItem.getTrendCount() + ")");
        // The listener captures this bind's item, so a recycled row opens the feed it currently
        // shows.
        viewHolder.itemView.setOnClickListener(view -> TrendingFeedsAdapter.this.openFeed(clickedItem, view));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_feed_item, parent, false);
        return new TrendingFeedViewHolder(view);
    }

    private class TrendingFeedViewHolder extends RecyclerView.ViewHolder {

        private TextView hashTagText;

        public TrendingFeedViewHolder(@NonNull View itemView) {
            super(itemView);
            hashTagText = itemView.findViewById(R.id.hash_tag);
        }
    }
}
