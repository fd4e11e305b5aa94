/*
 * Lists upcoming assessments with a title, subject, total time and a button labelled with the
 * start time. Row taps go to the OnAssessmentClickListener given at construction. The button
 * instead runs an AssessmentStartTask directly on the thread-pool executor, with no instant report
 * and an empty message. setAssessments swaps the list and redraws every row.
 */
package app.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.AssessmentStartTask;

import com.galridex.reader.entities.AssessmentEntity;
import com.spbmacademy.courses.R;

import java.util.ArrayList;

public class UpcomingAssessmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static interface OnAssessmentClickListener {
        public void onAssessmentClick(AssessmentEntity item);
    }

    private Context context;
    private ArrayList<AssessmentEntity> assessments;
    /**
     * Final; set once in the constructor and passed to every bind.
     */
    private final OnAssessmentClickListener listener;

    public UpcomingAssessmentAdapter(Context context, ArrayList<AssessmentEntity> assessments, OnAssessmentClickListener listener) {
        this.assessments = assessments;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Keeps the given list reference as is, and a full notifyDataSetChanged redraws all rows.
     */
    public void setAssessments(ArrayList<AssessmentEntity> assessments) {
        this.assessments = assessments;
        notifyDataSetChanged();
    }
    
    @Override
    public int getItemCount() {
        return assessments.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AssessmentEntity assessmentEntity = assessments.get(position);
        // The cast holds because onCreateViewHolder only creates UpcomingViewHolder.
        UpcomingViewHolder viewHolder = (UpcomingViewHolder) holder;

        viewHolder.bind(assessmentEntity,position,listener);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.upcoming_assessment_list_item, viewGroup, false);
        return new UpcomingViewHolder(view);
    }

    private class UpcomingViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView subtitle;
        TextView totalTime;
        Button takeTestButton;
        private final int defaultButtonGravity;

        public UpcomingViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(com.razorpay.R.id.title);
            subtitle = itemView.findViewById(R.id.sub_title);
            totalTime = itemView.findViewById(R.id.total_time);
            takeTestButton = itemView.findViewById(R.id.take_test_button);
            // The inflated layout's gravity is saved here so that bind can restore it on a
            // recycled holder that was end-aligned before.
            defaultButtonGravity = takeTestButton.getGravity();
        }

        public void bind(final AssessmentEntity assessmentEntity, final int position, final OnAssessmentClickListener listener) {
            title.setText(assessmentEntity.getTitle());
            subtitle.setText(assessmentEntity.getSubject());

            totalTime.setText(assessmentEntity.getTotalTime());
            // The button text is the start time, not a fixed label.
            takeTestButton.setText(assessmentEntity.getStartTime());
            // Gravity is end-aligned only when the start-time text matches the take-test string,
            // ignoring case; otherwise the layout's gravity is restored.
            if(takeTestButton.getText().toString().equalsIgnoreCase(context.getString(R.string.taketest))){
                takeTestButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            } else {
                takeTestButton.setGravity(defaultButtonGravity);
            }

            // Listeners are replaced on every bind and capture the bound entity itself rather than
            // its position.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAssessmentClick(assessmentEntity);
                }
            });

            takeTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the thread-pool executor, so taps on several rows can start tasks in
                    // parallel instead of queueing serially.
                    AssessmentStartTask assessmentStartTask = new AssessmentStartTask(context, assessmentEntity.getTitle(), assessmentEntity.getAssessmentId(), false, "");
                    assessmentStartTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });


        }
    }
}
