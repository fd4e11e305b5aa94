package app.dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.AssessmentCategoryEntity;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.entities.AssessmentRecentEntity;
import com.spbmacademy.courses.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import api.client.ApiClient;
import api.client.ApiResponse;
import app.adapters.AssessmentCategoryAdapter;
import app.adapters.RecentAssessmentsAdapter;
import app.adapters.UpcomingAssessmentAdapter;
import app.common.AssessmentStartTask;
import common.AppUtils;

/**
 * The description tab of a store item of type ITEM_TYPE (assessments, packages...) whose web URL
 * is ITEM_WEB_URL: its description from {type}/description/{url}, then its tests from
 * {type}/{url}/tests: a card per subject (a tap shows that subject's tests alone, a second tap all),
 * the tests not taken yet, and the tests taken with their scores. The lists reload when the page
 * comes back, after a test.
 */
public class AssessmentFragment extends Fragment {
    private TextView description;
    private final ArrayList<AssessmentCategoryEntity> categories = new ArrayList<>();
    private final ArrayList<AssessmentEntity> upcoming = new ArrayList<>();
    private final ArrayList<AssessmentRecentEntity> recent = new ArrayList<>();
    private AssessmentCategoryAdapter categoryAdapter;
    private UpcomingAssessmentAdapter upcomingAdapter;
    private RecentAssessmentsAdapter recentAdapter;
    private String subject = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assessment, container, false);
        description = view.findViewById(R.id.assessment_description);
        categoryAdapter = new AssessmentCategoryAdapter(getContext(), new ArrayList<>(), category -> {
            subject = category.getSubjectName().equals(subject) ? null : category.getSubjectName();
            showTests();
        });
        upcomingAdapter = new UpcomingAssessmentAdapter(getContext(), new ArrayList<>(), item ->
                new AssessmentStartTask(getContext(), item.getTitle(), item.getAssessmentId(), false, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        recentAdapter = new RecentAssessmentsAdapter(getContext(), new ArrayList<>());
        list(view, R.id.assessment_categories, categoryAdapter, new GridLayoutManager(getContext(), getResources().getInteger(R.integer.assessment_catagory_columns)));
        list(view, R.id.assessment_upcoming, upcomingAdapter, new LinearLayoutManager(getContext()));
        list(view, R.id.assessment_recent, recentAdapter, new LinearLayoutManager(getContext()));
        new DescriptionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                requireArguments().getString("ITEM_TYPE"), requireArguments().getString("ITEM_WEB_URL"));
        return view;
    }

    private static void list(View view, int id, RecyclerView.Adapter<?> adapter, RecyclerView.LayoutManager layout) {
        RecyclerView list = view.findViewById(id);
        list.setLayoutManager(layout);
        list.setNestedScrollingEnabled(false);
        list.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        new TestsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                requireArguments().getString("ITEM_TYPE"), requireArguments().getString("ITEM_WEB_URL"));
    }

    /** The tests of the picked subject, or all. */
    private void showTests() {
        ArrayList<AssessmentEntity> shownUpcoming = new ArrayList<>();
        for (AssessmentEntity test : upcoming)
            if (subject == null || subject.equals(test.getSubject()))
                shownUpcoming.add(test);
        ArrayList<AssessmentRecentEntity> shownRecent = new ArrayList<>();
        for (AssessmentRecentEntity test : recent)
            if (subject == null || subject.equals(test.getSubject()))
                shownRecent.add(test);
        upcomingAdapter.setAssessments(shownUpcoming);
        recentAdapter.setItems(shownRecent);
        View root = getView();
        root.findViewById(R.id.assessment_upcoming_title).setVisibility(shownUpcoming.isEmpty() ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.assessment_recent_title).setVisibility(shownRecent.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private class DescriptionTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            try {
                ApiResponse response = ApiClient.get(args[0] + "/description/" + args[1], new HashMap<>());
                if (response != null && response.getStatusCode() == 200)
                    return new org.json.JSONObject(response.getBody()).getJSONObject("data").optString("description");
            } catch (IOException | org.json.JSONException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String text) {
            if (description != null)
                description.setText(text);
        }
    }

    /** The item's subjects, tests to take and tests taken, for the caller. */
    private class TestsTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                ApiResponse response = ApiClient.get(args[0] + "/" + args[1] + "/tests", new HashMap<>());
                if (response != null && response.getStatusCode() == 200)
                    return new JSONObject(response.getBody());
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject body) {
            if (description == null || body == null)
                return;
            ApplicationLevel app = ApplicationLevel.getInstance();
            categories.clear();
            upcoming.clear();
            recent.clear();
            try {
                JSONArray list = body.getJSONArray("categories");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject c = list.getJSONObject(i);
                    AssessmentCategoryEntity category = new AssessmentCategoryEntity();
                    category.setSubjectName(c.getString("subject"));
                    category.setGoalsCount(c.getInt("goals"));
                    category.setChapterCount(c.getInt("chapters"));
                    category.setAssessmentCount(c.getInt("tests"));
                    category.setCompletedCount(c.getInt("completed"));
                    categories.add(category);
                }
                list = body.getJSONArray("upcoming");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject t = list.getJSONObject(i);
                    AssessmentEntity test = new AssessmentEntity();
                    test.setAssessmentId(t.getString("_id"));
                    test.setTitle(t.getString("title"));
                    test.setSubject(t.getString("subject"));
                    test.setTotalTime(t.optInt("duration") > 0 ? app.getLocalizedFormat(R.string.assessment_minutes, "assessment_minutes", t.getInt("duration"))
                            : app.getLocalizedString(R.string.assessment_untimed, "assessment_untimed"));
                    test.setStartTime(t.has("opensAt") ? app.getLocalizedFormat(R.string.assessment_opens_at, "assessment_opens_at",
                            AppUtils.formatDate(t.getString("opensAt"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)))
                            : getString(R.string.taketest));
                    upcoming.add(test);
                }
                list = body.getJSONArray("recent");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject t = list.getJSONObject(i);
                    AssessmentRecentEntity test = new AssessmentRecentEntity();
                    test.setAssessmentId(t.getString("_id"));
                    test.setAssessmentTitle(t.getString("title"));
                    test.setSubject(t.getString("subject"));
                    test.setAssessmentType(t.getString("type"));
                    test.setAssessmentTotalMarks(t.has("totalMarks") ? t.getInt("totalMarks") : null);
                    test.setTotalQuestions(t.getInt("totalQuestions"));
                    test.setMarksObtained(t.getDouble("marksObtained"));
                    recent.add(test);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            categoryAdapter.setCategories(categories);
            showTests();
        }
    }

    @Override
    public void onDestroyView() {
        description = null;
        super.onDestroyView();
    }
}
