/*
 * Shows each recent assessment attempt as a card with its title, score and percentage. Each card
 * has a report button and, for non-live assessments, a retake button. onCreateViewHolder inflates
 * the card, onBindViewHolder hands each entity to the holder's bind, and bind sets the texts and
 * the click listeners. The report button opens the analytics screen with the item's id, title and
 * type as extras, while the retake button goes through startAssessment, which runs an
 * AssessmentStartTask. setItems replaces the list and redraws every row.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.AssessmentStartTask;

import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.entities.AssessmentRecentEntity;
import com.spbmacademy.courses.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RecentAssessmentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
{

    private Context context;
    private ArrayList<AssessmentRecentEntity> items;
    /**
     * Holds only the most recently started task; each startAssessment call replaces it.
     */
    private AssessmentStartTask startTask;

    public RecentAssessmentsAdapter(Context context, ArrayList<AssessmentRecentEntity> items)
    {
        this.context = context;
        this.items = items;
    }

    /**
     * Runs the task on the thread-pool executor, so starts from several taps can run in parallel
     * instead of queueing on AsyncTask's serial default executor.
     */
    public void startAssessment(AssessmentRecentEntity item, boolean instantReport, String message)
    {
        startTask = new AssessmentStartTask(context,item.assessmentTitle,item.assessmentId,instantReport,message);
        startTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Keeps the given list reference without copying it, and redraws all rows because
     * notifyDataSetChanged reports no per-item changes.
     */
    public void setItems(ArrayList<AssessmentRecentEntity> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Ids equal the position, so an id follows the slot rather than the item in it.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        AssessmentRecentEntity item = items.get(position);
        // The cast holds because onCreateViewHolder only ever creates RecentAssessmentViewHolder.
        RecentAssessmentViewHolder viewHolder = (RecentAssessmentViewHolder) holder;
        viewHolder.bind(item,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.assessment_recent_gridview_item,parent,false);
        return new RecentAssessmentViewHolder(view);
    }

    private class RecentAssessmentViewHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        TextView score;
        TextView percent;
        View separator;
        TextView takeTestButton;
        TextView showReportButton;

        public RecentAssessmentViewHolder(View itemView)
        {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.asmt_title);
            score = (TextView)itemView.findViewById(R.id.asmt_score);
            percent = (TextView)itemView.findViewById(R.id.asmt_percent);
            separator = (View)itemView.findViewById(R.id.asmt_seperator);
            takeTestButton = (TextView)itemView.findViewById(R.id.asmt_take_test_button);
            showReportButton = (TextView)itemView.findViewById(R.id.asmt_show_report_button);

        }

        public void bind(AssessmentRecentEntity item,int position)
        {
            String assessTotalMarks;
            double marksObtained;
            int outOfMarks;
            title.setText(item.getAssessmentTitle());
            // Without a total-marks value the total is taken as three times the question count;
            // for example 20 questions give 60, and 45 marks obtained then give 75 percent.
            if(item.getAssessmentTotalMarks() == null) {
                assessTotalMarks = String.valueOf(item.getTotalQuestions() * 3);
                marksObtained = item.getMarksObtained();
                outOfMarks = (item.getTotalQuestions()) * 3;
            }
            else {
                assessTotalMarks = String.valueOf(item.getAssessmentTotalMarks());
                marksObtained = item.getMarksObtained();
                outOfMarks = item.getAssessmentTotalMarks();
            }

            // Example: 45 of 60 gives 0.75 * 100 = 75.0, which formats as "75.00". The "#.00"
            // pattern always prints two decimals and forces no leading digit, so 0.5 prints as
            // ".50".
            Double percentage = (marksObtained/outOfMarks)*100;
            String scored = "" ;
            String percentText = "";
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            // Below 60 percent both the score and the percentage use the first colour, and a
            // percentage at or below zero prints plainly as "0%". At 60 or above both use the
            // second colour.
            if(percentage < 60){
                scored += "<font color='#EB5054'>"+decimalFormat.format(item.getMarksObtained())+"</font>";
                if(percentage <= 0){
                    percentText += "<font color='#EB5054'>" + "0%</font>";
                }
                else{
                    percentText += "<font color='#EB5054'>" + String.valueOf(decimalFormat.format(percentage)) + "%</font>";
                }
            }
            else{
                scored += "<font color='#4CAF79'>"+decimalFormat.format(item.getMarksObtained())+"</font>";
                percentText += "<font color='#4CAF79'>" + String.valueOf(decimalFormat.format(percentage)) + "%</font>";
            }
            // Html.fromHtml turns the font tags into coloured spans; the total after the slash
            // stays uncoloured.
            score.setText(Html.fromHtml("Your Score : "+scored+"/"+assessTotalMarks));
            percent.setText(Html.fromHtml("Percentage : "+percentText));
            // Live assessments hide the retake button and its separator, and other types set them
            // visible again. Both branches are needed because a recycled holder keeps the previous
            // row's visibility.
            if(item.getAssessmentType().equalsIgnoreCase("live")){
                separator.setVisibility(View.GONE);
                takeTestButton.setVisibility(View.GONE);
            }
            else{
                separator.setVisibility(View.VISIBLE);
                takeTestButton.setVisibility(View.VISIBLE);
            }
            // The tags record the bind-time position, and the listeners read it back to pick the
            // item from the adapter's current list.
            showReportButton.setTag(position);
            takeTestButton.setTag(position);
            // The report screen opens with INSTANT_REPORT false and an empty post-submit message;
            // the title and type are trimmed before being passed.
            showReportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (Integer)view.getTag();
                    final AssessmentRecentEntity item = items.get(index);
                    Intent intent = new Intent(context,AssessmentAnalyticsActivity.class);
                    intent.putExtra("ASSESSMENT_id",item.getAssessmentId());
                    intent.putExtra("ASSESSMENT_TITLE", item.getAssessmentTitle().trim());
                    intent.putExtra("ASSESSMENT_TYPE", item.getAssessmentType().trim());
                    intent.putExtra("INSTANT_REPORT", false);
                    intent.putExtra("POST_SUBMIT_MESSAGE", "");
                    context.startActivity(intent);
                }
            });
            // A retake starts the same way, with no instant report and an empty message.
            takeTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (Integer)view.getTag();
                    AssessmentRecentEntity item = items.get(index);
                    startAssessment(item,false,"");
                }
            });
        }
    }
}
