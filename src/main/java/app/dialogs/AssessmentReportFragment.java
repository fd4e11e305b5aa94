package app.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.LeaderBoardActivity;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.spbmacademy.courses.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;

import api.client.ApiClient;
import app.adapters.GoalWiseReportAdapter;

/**
 * One page of the report screen: the REPORT_KEY report of the server's body (REPORT_DATA): marks,
 * rank, correct / incorrect / skipped, the time taken, a row per goal, and the leaderboard. After a
 * submission with an instant report, the post-submit message heads the page.
 */
public class AssessmentReportFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assessment_report, container, false);
        ApplicationLevel app = ApplicationLevel.getInstance();
        Bundle args = requireArguments();
        DecimalFormat marks = new DecimalFormat("0.##");
        try {
            JSONObject report = new JSONObject(args.getString("REPORT_DATA")).getJSONObject(args.getString("REPORT_KEY"));
            ((TextView) view.findViewById(R.id.report_title)).setText(args.getString("ASSESSMENT_TITLE"));
            TextView message = view.findViewById(R.id.report_message);
            String postSubmit = args.getString("POST_SUBMIT_MESSAGE");
            message.setText(postSubmit);
            message.setVisibility(args.getBoolean("INSTANT_REPORT") && postSubmit != null && !postSubmit.isEmpty() ? View.VISIBLE : View.GONE);
            ((TextView) view.findViewById(R.id.report_marks)).setText(app.getLocalizedFormat(R.string.report_marks, "report_marks",
                    marks.format(report.getDouble("marksObtained")), marks.format(report.getDouble("totalMarks"))));
            ((TextView) view.findViewById(R.id.report_rank)).setText(app.getLocalizedFormat(R.string.report_rank, "report_rank",
                    report.getInt("rank"), report.getInt("totalUsers")));
            ((TextView) view.findViewById(R.id.report_counts)).setText(app.getLocalizedFormat(R.string.report_counts, "report_counts",
                    report.getInt("correct"), report.getInt("incorrect"), report.getInt("skipped")));
            ((TextView) view.findViewById(R.id.report_time)).setText(app.getLocalizedFormat(R.string.report_time, "report_time",
                    report.getInt("timeTaken") / 60, report.getInt("timeTaken") % 60));

            ArrayList<AssessmentGoalsEntity> goals = new ArrayList<>();
            JSONArray list = report.getJSONArray("goals");
            for (int i = 0; i < list.length(); i++) {
                JSONObject g = list.getJSONObject(i);
                AssessmentGoalsEntity goal = new AssessmentGoalsEntity();
                goal.setGoalTitle(g.getString("goal"));
                goal.setCorrectQuestions(g.getInt("correct"));
                goal.setIncorrectQuestions(g.getInt("incorrect"));
                goal.setSkipped(g.getInt("skipped"));
                goal.setMarksObtained(g.getDouble("marksObtained"));
                goal.setTotalQuestions(g.getInt("totalQuestions"));
                goals.add(goal);
            }
            RecyclerView goalList = view.findViewById(R.id.report_goals);
            goalList.setLayoutManager(new LinearLayoutManager(getContext()));
            goalList.setAdapter(new GoalWiseReportAdapter(goals));

            view.findViewById(R.id.report_leaderboard).setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), LeaderBoardActivity.class);
                intent.putExtra("course_id", report.optString("courseId"));
                intent.putExtra("assessment_id", args.getString("ASSESSMENT_id"));
                intent.putExtra("marks", marks.format(report.optDouble("marksObtained")));
                intent.putExtra("rank", String.valueOf(report.optInt("rank")));
                intent.putExtra("name", report.optString("name"));
                intent.putExtra("profile_pic_url", ApiClient.BASE_URL + "profile/" + report.optString("userId") + "/thumb");
                startActivity(intent);
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }
}
