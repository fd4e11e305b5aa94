/*
 * Fills a leaderboard list in which adapter position 0 is a special row and positions 1 onward
 * show entries shifted by one. With the plain constructor, that row shows localized column labels.
 * With the activity constructor, it shows the header name, rank, marks and avatar passed in, and
 * paging is turned on. In paging mode, binding the last row asks the activity for more entries
 * once the list reaches its skip offset plus 12. The static loadingMore flag blocks repeat
 * requests while it is true.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.LeaderBoardActivity;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.spbmacademy.courses.R;

import java.util.ArrayList;

import imaging.ImageRequestOptions;
import transitions.ImageTransition;

public class LeaderBoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private Context context;

    private ArrayList<LeaderBoardEntity> entries;

    private RequestManager requestManager;

    private ApplicationLevel app;

    /**
     * True only with the activity constructor. It gates both the header values and paging, and
     * that gating is what keeps the plain constructor's unset activity from being used.
     */
    private boolean headerEnabled;

    private LeaderBoardActivity activity;

    private String headerName;
    private String headerMarks;
    private String headerRank;
    private String headerImageUrl;

    /**
     * Static, so every LeaderBoardAdapter instance shares it. It is set to true when a page is
     * requested and checked before another request is made.
     */
    static public boolean loadingMore = false;

    public LeaderBoardAdapter(Context context, ArrayList<LeaderBoardEntity> entries){
        this.entries = entries;
        this.context = context;
        headerEnabled = false;
        app = ApplicationLevel.getInstance();
        requestManager = Glide.with(context);
    }

    public LeaderBoardAdapter(LeaderBoardActivity activity, ArrayList<LeaderBoardEntity> entries, String headerName, String headerRank, String headerMarks, String headerImageUrl){
        this.entries = entries;
        this.activity = activity;
        headerEnabled = true;
        this.headerName = headerName;
        this.headerMarks = headerMarks;
        this.headerRank = headerRank;
        this.headerImageUrl = headerImageUrl;
        this.context = activity;
        app = ApplicationLevel.getInstance();
        requestManager = Glide.with(context);
    }

    /**
     * Requests more only when the list already holds at least skip + 12 entries. With skip 24, 30
     * entries returns early, while 36 sets loadingMore and calls activity.loadEntries().
     */
    private void loadNextPageIfNeeded() {
        if (entries.size() < (activity.getSkip() + 12))
            return;
        loadingMore = true;
        activity.loadEntries();
    }

    /**
     * Because of the extra row at position 0, the last row's position equals entries.size(), not
     * size − 1.
     */
    private boolean isLastPosition(int position) {
        return entries.size() == position;
    }

    public void refresh(){
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The extra row is the header or label row at position 0, so an empty list still shows one
        // row.
        return entries.size() + 1;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LeaderBoardViewHolder viewHolder=(LeaderBoardViewHolder) holder;

        // Paging starts as soon as the final row is bound, and loadingMore stops repeated binds of
        // that row from starting further loads.
        if(headerEnabled && isLastPosition(position) && !loadingMore){
            loadNextPageIfNeeded();
        }

        if(position == 0) {
            // Bold is applied on top of the current typeface. Entry rows rebuild a NORMAL typeface
            // because a recycled holder may still carry this bold style.
            viewHolder.nameText.setTypeface(viewHolder.nameText.getTypeface(), Typeface.BOLD);
            viewHolder.rankText.setTypeface(viewHolder.rankText.getTypeface(), Typeface.BOLD);
            viewHolder.marksText.setTypeface(viewHolder.marksText.getTypeface(), Typeface.BOLD);
            if(headerEnabled) {
                viewHolder.nameText.setText(headerName);
                viewHolder.marksText.setText(headerMarks);
                viewHolder.rankText.setText(headerRank);
                requestManager.load(headerImageUrl)
                    .apply(ImageRequestOptions.avatar())
                    .placeholder(R.drawable.avatar)
                    .transition(ImageTransition.defaultTransition())
                    .into(viewHolder.profileImage);
            }
            else {
                viewHolder.nameText.setText(app.getLocalizedString(R.string.name, "name"));
                viewHolder.marksText.setText(app.getLocalizedString(R.string.marks, "marks"));
                viewHolder.rankText.setText(app.getLocalizedString(R.string.rank, "rank"));
                // Hidden rather than removed, so the label row keeps the avatar's space and lines
                // up with the entry rows.
                viewHolder.profileImage.setVisibility(View.INVISIBLE);
            }
        }
        else {
            // Entry rows are offset by one: position 1 shows entries.get(0).
            LeaderBoardEntity entity = entries.get(position - 1);
            viewHolder.nameText.setTypeface(Typeface.create(viewHolder.nameText.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            viewHolder.rankText.setTypeface(Typeface.create(viewHolder.rankText.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            viewHolder.marksText.setTypeface(Typeface.create(viewHolder.marksText.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            viewHolder.nameText.setText(entity.getName());
            viewHolder.marksText.setText(entity.getMarksObtainer());
            viewHolder.rankText.setText(String.valueOf(entity.getRank()));
            // Made visible again because this holder may earlier have been the label row, which
            // hides the image.
            viewHolder.profileImage.setVisibility(View.VISIBLE);
            requestManager.load(entity.getProfileImageUrl())
                    .apply(ImageRequestOptions.avatar())
                    .placeholder(R.drawable.avatar)
                    .transition(ImageTransition.defaultTransition())
                    .into(viewHolder.profileImage);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.leaderboard_list_item, parent, false);
        return new LeaderBoardViewHolder(view);
    }

    private class LeaderBoardViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private TextView rankText;
        private TextView marksText;
        private ImageView profileImage;

        public LeaderBoardViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.profile_name);
            rankText = itemView.findViewById(R.id.rank_text_view);
            marksText = itemView.findViewById(R.id.marks_text_view);
            profileImage = itemView.findViewById(R.id.profile_pic);
        }
    }
}
