/*
 * Shows assessment subject categories as grid cards in a RecyclerView. onCreateViewHolder inflates
 * one card layout per item, and onBindViewHolder hands the category at that position to the view
 * holder's bind. bind fills the card face with counts, colours both sides of the card from a fixed
 * palette by position, and wires the clicks. Tapping the card reports its entity to the listener
 * given to the constructor, and tapping either flip control runs the adapter's flipCard on that
 * card. setCategories swaps the whole list and redraws every card.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.entities.AssessmentCategoryEntity;
import com.spbmacademy.courses.R;

import java.util.ArrayList;

import app.animations.FlipAnimation;

public class AssessmentCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Not final because setCategories replaces it. getItemCount and onBindViewHolder read it
     * directly, so it must not be null once the adapter is attached.
     */
    private ArrayList<AssessmentCategoryEntity> categories;

    private final Context context;

    /**
     * Receives the bound entity when a card is tapped. onBindViewHolder passes it into bind rather
     * than bind reading this field.
     */
    private final AssessmentCategoryClickListener listener;

    /**
     * Eight colours are cycled by position: position 10 gives 10 % 8 = 2, the third colour.
     * Neighbouring cards differ, and the pattern repeats every eight items.
     */
    int[] cardColors = {
            Color.parseColor("#547980"),
            Color.parseColor("#45ADA8"),
            Color.parseColor("#9DE0AD"),
            Color.parseColor("#DA825F"),
            Color.parseColor("#A8AB7B"),
            Color.parseColor("#8CBF99"),
            Color.parseColor("#2F7D82"),
            Color.parseColor("#45822F")
    };

    public AssessmentCategoryAdapter(Context context, ArrayList<AssessmentCategoryEntity> entries, AssessmentCategoryClickListener listener) {
        this.categories = entries;
        this.context = context;
        this.listener = listener;
    }


    private class AssessmentCategoryViewHolder extends RecyclerView.ViewHolder {

        TextView subjectTitle;
        ImageButton flipIcon, flipImage;
        TextView chapterCountText, assessmentCountText, completedCountText, goalsCountText;

        View cardFace, cardBack;
        TextView goalsCompletedText, totalTimeText, accuracyText, avgTimePerQuestionText;

        public AssessmentCategoryViewHolder(@NonNull View itemView) {
            super(itemView);

            subjectTitle = itemView.findViewById(R.id.assessment_subject_title);
            flipIcon = itemView.findViewById(R.id.assessment_flipview_icon);
            flipImage = itemView.findViewById(R.id.assessment_flip_imageview);
            chapterCountText = itemView.findViewById(R.id.chapter_count);
            assessmentCountText = itemView.findViewById(R.id.assessment_count);
            completedCountText = itemView.findViewById(R.id.assessment_completed_count);
            goalsCountText = itemView.findViewById(R.id.goals_count);
            cardFace = itemView.findViewById(R.id.assessment_gridview_card_face);
            cardBack = itemView.findViewById(R.id.assessment_gridview_card_back);
            goalsCompletedText = itemView.findViewById(R.id.asmt_goals_completed_textview);
            totalTimeText = itemView.findViewById(R.id.asmt_total_time_textview);
            accuracyText = itemView.findViewById(R.id.asmt_accuracy_textview);
            avgTimePerQuestionText = itemView.findViewById(R.id.asmt_avg_time_per_question_textview);
        }

        /**
         * Counts are shown with fixed suffixes: a goals count of 3 becomes "3 Goal(s)", and the
         * completed count is followed by " %".
         */
        public void bind(AssessmentCategoryEntity entity, int position, AssessmentCategoryClickListener listener) {
            subjectTitle.setText(entity.getSubjectName());
            goalsCountText.setText(entity.getGoalsCount() + " Goal(s)");
            chapterCountText.setText(entity.getChapterCount() + " Chapter(s)");
            completedCountText.setText(entity.getCompletedCount() + " %");
            assessmentCountText.setText(entity.getAssessmentCount() + " Test(s)");
            // Face and back get the same colour, so the card keeps its colour when it shows either
            // side.
            cardFace.setBackgroundColor(cardColors[position % cardColors.length]);
            cardBack.setBackgroundColor(cardColors[position % cardColors.length]);
            // Reset on every bind because holders are recycled. A card left showing its back would
            // otherwise carry that state into a different category.
            cardFace.setVisibility(View.VISIBLE);
            cardBack.setVisibility(View.GONE);

            // Set onClick
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCategoryClick(entity);
                }
            });
            // Both flip controls pass the holder's itemView, so flipCard acts on whichever card
            // this holder currently shows.
            flipIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AssessmentCategoryAdapter.this.flipCard(itemView);
                }
            });
            flipImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AssessmentCategoryAdapter.this.flipCard(itemView);
                }
            });
        }
    }

    /**
     * Face, back and root are looked up from the item view at tap time rather than taken from the
     * holder. A new FlipAnimation is built on every tap, and its direction depends only on the
     * face's current visibility: GONE leads to reverse(), otherwise it runs as constructed. The
     * 500 ms animation is started on the card's root layout.
     */
    private void flipCard(View view) {
        View rootLayout = view.findViewById(R.id.assessment_gridview_card_root);
        View cardFace = view.findViewById(R.id.assessment_gridview_card_face);
        View cardBack = view.findViewById(R.id.assessment_gridview_card_back);
        FlipAnimation flipAnimation = new FlipAnimation(cardFace, cardBack);

        if (cardFace.getVisibility() == View.GONE) {
            flipAnimation.reverse();
        }

        flipAnimation.setDuration(500);
        rootLayout.startAnimation(flipAnimation);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Keeps the passed list itself rather than a copy, then redraws every card.
     */
    public void setCategories(ArrayList<AssessmentCategoryEntity> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates
        // AssessmentCategoryViewHolder.
        AssessmentCategoryViewHolder viewHolder = (AssessmentCategoryViewHolder) holder;
        viewHolder.bind(categories.get(position), position, listener);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_assessment_category_gridview_item, parent, false);
        return new AssessmentCategoryViewHolder(view);
    }

    /**
     * Implemented by the caller to react to a card tap; it receives the entity bound to the tapped
     * card.
     */
    public interface AssessmentCategoryClickListener {
        void onCategoryClick(AssessmentCategoryEntity category);
    }

}
