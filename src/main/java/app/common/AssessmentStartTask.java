package app.common;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.entities.QuestionEntity;
import com.spbmacademy.courses.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import api.client.ApiClient;
import api.client.ApiResponse;

/**
 * Starts a test: asks the server to start it (assessments/{id}/start, which may refuse with a
 * message), loads its questions into a new QuizSession and opens the player, which shows the
 * instructions first. instantReport and message say what the player does after the submission.
 */
public class AssessmentStartTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final String title, assessmentId, message;
    private final boolean instantReport;
    private JSONObject start;

    public AssessmentStartTask(Context context, String title, String assessmentId, boolean instantReport, String message) {
        this.context = context;
        this.title = title;
        this.assessmentId = assessmentId;
        this.instantReport = instantReport;
        this.message = message;
    }

    @Override
    protected String doInBackground(Void... voids) {
        if (!AppUtils.isNetworkAvailable(context))
            return ApplicationLevel.getInstance().getLocalizedString(R.string.nointernet, "nointernet");
        try {
            ApiResponse response = ApiClient.post("assessments/" + assessmentId + "/start", new HashMap<>());
            if (response.getBody().trim().equals("Auth token do not match"))
                return response.getBody().trim();
            start = new JSONObject(response.getBody());
            if (response.getStatusCode() != 200)
                return start.optString("message");
            JSONArray list = new JSONObject(ApiClient.get("assessments/" + assessmentId + "/questions", new HashMap<>()).getBody()).getJSONArray("data");
            ArrayList<QuestionEntity> questions = new ArrayList<>();
            ArrayList<ReportResult> progress = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject q = list.getJSONObject(i);
                QuestionEntity question = new QuestionEntity();
                question.setQuestionId(q.getString("_id"));
                question.setQuestion(q.getString("question"));
                question.setObjective(q.optString("goal"));
                question.setMultiple(q.optBoolean("multiple"));
                for (int j = 0; j < q.getJSONArray("options").length(); j++)
                    question.getOptions().add(q.getJSONArray("options").getString(j));
                questions.add(question);
                progressFor(progress, question.getObjective());
            }
            if (questions.isEmpty())
                return ApplicationLevel.getInstance().getLocalizedString(R.string.assessment_no_questions, "assessment_no_questions");
            QuizSession session = QuizSession.startNew();
            session.setTitle(title);
            session.setQuestions(questions);
            session.setProgressList(progress);
            session.initAnswerMap();
            session.setLoaded(true);
            return "true";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return ApplicationLevel.getInstance().getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong");
        }
    }

    /** Each objective counts its questions answered (count) out of its questions (maxCount). */
    private static void progressFor(ArrayList<ReportResult> progress, String objective) {
        for (ReportResult result : progress)
            if (result.getObjective().equals(objective)) {
                result.setMaxCount(result.getMaxCount() + 1);
                return;
            }
        ReportResult result = new ReportResult();
        result.setObjective(objective);
        result.setMaxCount(1);
        progress.add(result);
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals("Auth token do not match")) {
            AppUtils.handleAuthTokenMismatch(context);
        } else if (!result.equals("true")) {
            Toast.makeText(context, result, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(context, AssessmentPlayerActivity2.class);
            intent.putExtra("ASSESSMENT_id", assessmentId);
            intent.putExtra("ASSESSMENT_TITLE", title);
            intent.putExtra("ASSESSMENT_INSTRUCTION", start.optString("instructions"));
            intent.putExtra("DURATION", start.optInt("duration"));
            intent.putExtra("INSTANT_REPORT", instantReport);
            intent.putExtra("POST_SUBMIT_MESSAGE", message);
            context.startActivity(intent);
        }
    }
}
