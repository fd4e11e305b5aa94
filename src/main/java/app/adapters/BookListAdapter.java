package app.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.spbmacademy.courses.R;

import java.util.ArrayList;

import common.AppUtils;

/** The courses or eBooks (itemType) of a package: cover, title, publisher; a tap opens the item's page. */
public class BookListAdapter extends RecyclerView.Adapter<BookAdapter.Holder> {
    private final Activity activity;
    private final String itemType;
    private ArrayList<BookEntity> books;

    public BookListAdapter(Activity activity, ArrayList<BookEntity> books, String itemType) {
        this.activity = activity;
        this.books = books;
        this.itemType = itemType;
    }

    public void setBooks(ArrayList<BookEntity> books) {
        this.books = books;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @NonNull
    @Override
    public BookAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BookAdapter.Holder(LayoutInflater.from(activity).inflate(R.layout.item_store_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BookAdapter.Holder holder, int position) {
        BookEntity book = books.get(position);
        holder.title.setText(book.getTitle());
        holder.subtitle.setText(book.getPublisher());
        holder.text.setText(book.getAuthor());
        Glide.with(activity).load(book.getThumbnailUrl()).placeholder(R.drawable.bg_course_cover).into(holder.image);
        holder.itemView.setOnClickListener(v -> {
            Intent intent = "courses".equalsIgnoreCase(itemType) ? AppUtils.getCourseDetailIntent(activity)
                    .putExtra("COURSE_WEB_URL", book.getWebUrlId()) : new Intent(activity, StoreBookDetailActivity.class)
                    .putExtra("BOOK_WEB_URL", book.getBookId());
            activity.startActivity(intent);
        });
    }
}
