package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.QuestionEntity;
import com.spbmacademy.courses.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;

import api.client.ApiClient;
import api.client.ApiResponse;
import app.common.QuizSession;
import app.dialogs.AssessmentInstructionsDialog;

/**
 * Takes the test that AssessmentStartTask loaded into QuizSession: the instructions first, then
 * one question at a time with its options, previous / next, and submit. A timed test counts down
 * from DURATION minutes once the instructions' Start is pressed, and submits itself at zero.
 */
public class AssessmentPlayerActivity2 extends AppCompatActivity {

    public static CountDownTimer timer;
    private QuizSession session;
    private ApplicationLevel app;
    private String assessmentId, title, postSubmitMessage;
    private boolean instantReport;
    private long timeLeft;
    private TextView timerText, countText, goalText, questionText;
    private LinearLayout options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_player);
        app = ApplicationLevel.getInstance();
        session = QuizSession.getInstance();
        Intent intent = getIntent();
        assessmentId = intent.getStringExtra("ASSESSMENT_id");
        title = intent.getStringExtra("ASSESSMENT_TITLE");
        instantReport = intent.getBooleanExtra("INSTANT_REPORT", false);
        postSubmitMessage = intent.getStringExtra("POST_SUBMIT_MESSAGE");
        setTitle(title);
        timerText = findViewById(R.id.player_timer);
        countText = findViewById(R.id.player_count);
        goalText = findViewById(R.id.player_goal);
        questionText = findViewById(R.id.player_question);
        options = findViewById(R.id.player_options);
        findViewById(R.id.player_previous).setOnClickListener(v -> show(session.getCurrentIndex() - 1));
        findViewById(R.id.player_next).setOnClickListener(v -> show(session.getCurrentIndex() + 1));
        findViewById(R.id.player_submit).setOnClickListener(v -> submit());

        int minutes = intent.getIntExtra("DURATION", 0);
        session.setStartTime(savedInstanceState == null ? SystemClock.elapsedRealtime() : savedInstanceState.getLong("START_TIME"));
        long resumeLeft = savedInstanceState == null ? 0 : savedInstanceState.getLong("TIME_LEFT");
        timer = minutes <= 0 ? null : new CountDownTimer(resumeLeft > 0 ? resumeLeft : minutes * 60000L, 1000) {
            @Override
            public void onTick(long left) {
                timeLeft = left;
                session.setTimeRemaining(left);
                timerText.setText(String.format("%02d:%02d", left / 60000, left / 1000 % 60));
            }

            @Override
            public void onFinish() {
                session.setTimeRemaining(0);
                submit();
            }
        };
        timerText.setVisibility(timer == null ? View.GONE : View.VISIBLE);
        if (timer != null)
            timerText.setText(String.format("%02d:00", minutes));
        if (timer != null && resumeLeft > 0)
            timer.start();
        show(session.getCurrentIndex());
        if (savedInstanceState == null) {
            AssessmentInstructionsDialog dialog = new AssessmentInstructionsDialog();
            Bundle args = new Bundle();
            args.putString("ASSESSMENT_INSTRUCTION", intent.getStringExtra("ASSESSMENT_INSTRUCTION"));
            args.putBoolean("is_timer", timer != null);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "instructions");
        }
    }

    /** Shows question index (kept within the test) with its options, picked ones checked. */
    private void show(int index) {
        index = Math.max(0, Math.min(index, session.getQuestionCount() - 1));
        session.setCurrentIndex(index);
        QuestionEntity question = session.getQuestionAt(index);
        countText.setText((index + 1) + " / " + session.getQuestionCount());
        questionText.setText(question.getQuestion());
        showGoal(question.getObjective());
        options.removeAllViews();
        JSONArray picked = picked(question);
        for (int i = 0; i < question.getOptions().size(); i++) {
            CompoundButton option = question.isMultiple() ? new CheckBox(this) : new RadioButton(this);
            option.setText(question.getOptions().get(i));
            option.setChecked(contains(picked, i));
            final int choice = i;
            option.setOnClickListener(v -> pick(question, choice, ((CompoundButton) v).isChecked()));
            options.addView(option);
        }
    }

    /** The question's goal: how many of its questions are answered, or that all are. */
    private void showGoal(String objective) {
        int answered = 0;
        for (int i = 0; i < session.getQuestionCount(); i++)
            if (session.getObjectiveAt(i).equals(objective) && picked(session.getQuestionAt(i)).length() > 0)
                answered++;
        goalText.setText(session.isObjectiveOpen(objective)
                ? app.getLocalizedFormat(R.string.assessment_goal_progress, "assessment_goal_progress", objective, answered, session.getMaxForObjective(objective))
                : app.getLocalizedFormat(R.string.assessment_goal_done, "assessment_goal_done", objective));
    }

    /** One option of a single-choice question replaces the pick; a multiple-choice question adds or drops it. */
    private void pick(QuestionEntity question, int choice, boolean checked) {
        try {
            JSONArray before = picked(question);
            JSONArray after = new JSONArray();
            for (int i = 0; question.isMultiple() && i < before.length(); i++)
                if (before.getInt(i) != choice)
                    after.put(before.getInt(i));
            if (checked)
                after.put(choice);
            session.putAnswerArray(question.getQuestionId(), after);
            if ((before.length() == 0) != (after.length() == 0))
                session.adjustProgress(question.getObjective(), after.length() > 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        show(session.getCurrentIndex());
    }

    private JSONArray picked(QuestionEntity question) {
        try {
            return session.getAnswerArray(question.getQuestionId());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static boolean contains(JSONArray array, int value) {
        for (int i = 0; i < array.length(); i++)
            if (array.optInt(i, -1) == value)
                return true;
        return false;
    }

    private void submit() {
        if (session.isSubmitted())
            return;
        session.setSubmitted(true);
        if (timer != null)
            timer.cancel();
        session.setElapsedTime(SystemClock.elapsedRealtime() - session.getStartTime());
        findViewById(R.id.player_submit).setEnabled(false);
        new SubmitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Sends the answers (question id → picked option indexes) and the time taken; the server scores them. */
    private class SubmitTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... voids) {
            HashMap<String, String> params = new HashMap<>();
            params.put("answers", session.getAnswerMap().toString());
            params.put("timeTaken", String.valueOf(session.getElapsedTime() / 1000));
            try {
                ApiResponse response = ApiClient.post("assessments/" + assessmentId + "/submit", params);
                if (response.getStatusCode() == 200)
                    return new JSONObject(response.getBody());
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result == null) {
                session.setSubmitted(false);
                findViewById(R.id.player_submit).setEnabled(true);
                Toast.makeText(AssessmentPlayerActivity2.this, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                return;
            }
            session.setFinished(true);
            session.clear();
            if (instantReport) {
                Intent intent = new Intent(AssessmentPlayerActivity2.this, AssessmentAnalyticsActivity.class);
                intent.putExtra("ASSESSMENT_id", assessmentId);
                intent.putExtra("ASSESSMENT_TITLE", title);
                intent.putExtra("INSTANT_REPORT", true);
                intent.putExtra("POST_SUBMIT_MESSAGE", postSubmitMessage);
                startActivity(intent);
            } else {
                DecimalFormat marks = new DecimalFormat("0.##");
                Toast.makeText(AssessmentPlayerActivity2.this, postSubmitMessage != null && !postSubmitMessage.isEmpty() ? postSubmitMessage
                        : app.getLocalizedFormat(R.string.assessment_submitted, "assessment_submitted",
                        marks.format(result.optDouble("marksObtained")), marks.format(result.optDouble("totalMarks"))), Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("START_TIME", session.getStartTime());
        outState.putLong("TIME_LEFT", timeLeft);
    }

    @Override
    protected void onDestroy() {
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }
}
