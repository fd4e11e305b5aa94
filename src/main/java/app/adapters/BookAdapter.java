package app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galridex.reader.entities.BookEntity;
import com.spbmacademy.courses.R;

import java.util.ArrayList;

/**
 * A list of store items (the wishlist): cover, title, publisher and price. Binding the last row of
 * a full page asks the host for the next page.
 */
public class BookAdapter extends RecyclerView.Adapter<BookAdapter.Holder> {
    /** Set when the list's items changed elsewhere; the host clears it after each load. */
    public static boolean refreshNeeded = false;
    private final Activity activity;
    private final ArrayList<BookEntity> books;
    private final String currencySymbol;
    private final BookActionListener listener;

    public BookAdapter(Activity activity, ArrayList<BookEntity> books, String currencySymbol, boolean showProgress,
                       BookActionListener listener) {
        this.activity = activity;
        this.books = books;
        this.currencySymbol = currencySymbol;
        this.listener = listener;
    }

    /** Adds a loaded page. */
    public void updateBooks(ArrayList<BookEntity> page) {
        books.addAll(page);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.item_store_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        BookEntity book = books.get(position);
        holder.title.setText(book.getTitle());
        holder.subtitle.setText(book.getPublisher());
        holder.text.setText(book.getPrice().equals("0") ? activity.getString(R.string.free) : currencySymbol + book.getPrice());
        Glide.with(activity).load(book.getThumbnailUrl()).placeholder(R.drawable.bg_course_cover).into(holder.image);
        holder.itemView.setOnClickListener(v -> listener.onBookClicked(book));
        if (position == books.size() - 1 && books.size() >= listener.getPageSize() + 12)
            listener.setLoading(true);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title, subtitle, text;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.row_image);
            title = view.findViewById(R.id.row_title);
            subtitle = view.findViewById(R.id.row_subtitle);
            text = view.findViewById(R.id.row_text);
        }
    }

    public interface BookActionListener {
        void onBookClicked(BookEntity bookEntity);

        /** Offset of the last page loaded. */
        int getPageSize();

        /** Loads a page: the next one (true) or the first. */
        void setLoading(boolean loadingMore);
    }
}
