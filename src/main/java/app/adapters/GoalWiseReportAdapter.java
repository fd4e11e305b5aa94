/*
 * Shows one row per assessment goal in a RecyclerView. Each row holds the goal title, the marks
 * obtained, counts of correct, incorrect and skipped questions, and a donut chart of the correct
 * and incorrect shares. Label texts are localized once in the constructor and reused for every
 * bound row. onCreateViewHolder always builds a GoalViewHolder, which onBindViewHolder relies on
 * when it casts the generic holder.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.customviews.DonutChart;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.spbmacademy.courses.R;

import java.util.ArrayList;

public class GoalWiseReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AssessmentGoalsEntity> items;
    private String marksText;
    private String correctText;
    private String incorrectText;
    private String skippedText;

    public GoalWiseReportAdapter(ArrayList<AssessmentGoalsEntity> items) {
        // The list is stored as given, so getItemCount and binding read its current contents each
        // time they run.
        this.items = items;

        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        marksText = applicationLevel.getLocalizedString(R.string.marks, "marks");
        correctText = applicationLevel.getLocalizedString(R.string.correct, "correct");
        incorrectText = applicationLevel.getLocalizedString(R.string.incorrect, "incorrect");
        skippedText = applicationLevel.getLocalizedString(R.string.skipped, "skipped");
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GoalWiseReportAdapter.GoalViewHolder viewHolder = (GoalWiseReportAdapter.GoalViewHolder) holder;

        AssessmentGoalsEntity entity = items.get(position);
        viewHolder.goalTitle.setText(entity.getGoalTitle());
        // Holder fields named answered, unanswered and not visited receive the correct, incorrect
        // and skipped labels respectively.
        viewHolder.marksLabel.setText(marksText);
        viewHolder.answeredText.setText(correctText);
        viewHolder.unansweredText.setText(incorrectText);
        viewHolder.notVisitedText.setText(skippedText);

        viewHolder.correctCount.setText(String.valueOf(entity.getCorrectQuestions()));
        viewHolder.incorrectCount.setText(String.valueOf(entity.getIncorrectQuestions()));
        viewHolder.skippedCount.setText(String.valueOf(entity.getSkipped()));
        viewHolder.goalMarks.setText(String.valueOf(entity.getMarksObtained()));

        // Share of the full circle, in degrees, for the donut chart
        int correctAngle = entity.getTotalQuestions() == 0 ? 0 : (entity.getCorrectQuestions() * 360) / entity.getTotalQuestions();
        // A total of zero questions yields 0 degrees instead of dividing by zero. Integer division
        // truncates: 7 correct of 20 gives 7*360/20 = 126 degrees, and 2 of 7 gives 720/7 = 102
        // rather than 102.86.
        int incorrectAngle = entity.getTotalQuestions() == 0 ? 0 : (entity.getIncorrectQuestions() * 360) / entity.getTotalQuestions();
        viewHolder.donutChart.setDonutChartIndexes(correctAngle, incorrectAngle);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.goal_wise_report_item, parent, false);
        return new GoalWiseReportAdapter.GoalViewHolder(itemView);
    }

    /**
     * Every row view is looked up once at creation, so binding only sets text and chart values.
     */
    private class GoalViewHolder extends RecyclerView.ViewHolder {

        private TextView goalTitle, goalMarks, marksLabel;
        private TextView correctCount, incorrectCount, skippedCount;
        private TextView answeredText, unansweredText, notVisitedText;
        private DonutChart donutChart;

        public GoalViewHolder(View itemView) {
            super(itemView);

            goalTitle = (TextView) itemView.findViewById(R.id.goal_title);
            goalMarks = (TextView) itemView.findViewById(R.id.goal_marks);
            marksLabel = (TextView) itemView.findViewById(R.id.marks_label);

            correctCount = (TextView) itemView.findViewById(R.id.correct_questions_count);
            incorrectCount = (TextView) itemView.findViewById(R.id.incorrect_questions_count);
            skippedCount = (TextView) itemView.findViewById(R.id.skipped_questions_count);

            answeredText = (TextView) itemView.findViewById(R.id.answered_text);
            unansweredText = (TextView) itemView.findViewById(R.id.unanswered_text);
            notVisitedText = (TextView) itemView.findViewById(R.id.not_visited_text);

            donutChart = (DonutChart) itemView.findViewById(R.id.donut_chart);
        }
    }
}
