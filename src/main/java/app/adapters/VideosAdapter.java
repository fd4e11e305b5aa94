package app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galridex.reader.entities.BookEntity;
import com.spbmacademy.courses.R;

import java.util.ArrayList;

/** The videos of a package: cover, title, publisher; a tap tells the listener. */
public class VideosAdapter extends RecyclerView.Adapter<BookAdapter.Holder> {
    private final Activity activity;
    private final Listener listener;
    private ArrayList<BookEntity> videos;

    public VideosAdapter(Activity activity, ArrayList<BookEntity> videos, Listener listener) {
        this.activity = activity;
        this.videos = videos;
        this.listener = listener;
    }

    public void updateItems(ArrayList<BookEntity> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @NonNull
    @Override
    public BookAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BookAdapter.Holder(LayoutInflater.from(activity).inflate(R.layout.item_store_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BookAdapter.Holder holder, int position) {
        BookEntity video = videos.get(position);
        holder.title.setText(video.getTitle());
        holder.subtitle.setText(video.getPublisher());
        Glide.with(activity).load(video.getThumbnailUrl()).placeholder(R.drawable.bg_course_cover).into(holder.image);
        holder.itemView.setOnClickListener(v -> listener.onBookSelected(video));
    }

    public interface Listener {
        void onBookSelected(BookEntity bookEntity);
    }
}
