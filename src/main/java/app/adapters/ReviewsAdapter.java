package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.ReviewDetailActivity;
import com.galridex.reader.entities.ReviewsEntity;
import com.spbmacademy.courses.R;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * The reviews of a course: author, stars and date, text. The user's own review offers an edit,
 * which shows the rating card again. Binding the last row of a full page loads the next one.
 */
public class ReviewsAdapter extends RecyclerView.Adapter<BookAdapter.Holder> {
    /** True while a page is being loaded; the screen clears it when the page is in. */
    public static boolean isLoading = false;
    private final ReviewDetailActivity activity;
    private final ArrayList<ReviewsEntity> reviews;

    public ReviewsAdapter(ReviewDetailActivity activity, ArrayList<ReviewsEntity> reviews, String courseId, boolean isNewUi) {
        this.activity = activity;
        this.reviews = reviews;
    }

    public void onReviewsLoaded() {
        notifyDataSetChanged();
    }

    public void onReviewPosted() {
        Toast.makeText(activity, ApplicationLevel.getInstance().getLocalizedString(R.string.review_posted, "review_posted"),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    @NonNull
    @Override
    public BookAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BookAdapter.Holder(LayoutInflater.from(activity).inflate(R.layout.item_store_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BookAdapter.Holder holder, int position) {
        ReviewsEntity review = reviews.get(position);
        holder.image.setVisibility(View.GONE);
        holder.title.setText(review.getUserName());
        String stars = "★★★★★".substring(0, Math.max(0, Math.min(5, review.getRating())));
        holder.subtitle.setText(review.getDate() == null ? stars : stars + "  " + DateFormat.getDateInstance().format(review.getDate()));
        holder.text.setText(review.getText());
        holder.itemView.setOnClickListener(review.isMine() ? v -> activity.showRatingsCard() : null);
        if (position == reviews.size() - 1 && !isLoading && reviews.size() >= activity.getSkip() + ReviewDetailActivity.LIMIT) {
            isLoading = true;
            activity.loadReviews();
        }
    }
}
