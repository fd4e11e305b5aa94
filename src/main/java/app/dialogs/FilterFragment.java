package app.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.models.VerticalFilter;
import com.google.gson.Gson;
import com.spbmacademy.courses.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.client.ApiClient;
import api.client.ApiResponse;
import app.adapters.MyCourseListAdapter;
import app.adapters.VerticalFilterAdapter;
import app.common.AppUtils;
import app.common.RecorderType;
import app.common.SessionUtility;

/**
 * The Library tab's courses: the user's (unarchived) courses from v1/users/circleData/get, with
 * the filters they fall under as chips; removing a chip lists only the courses of the filters
 * left. A course opens its table of contents.
 */
public class FilterFragment extends Fragment implements MyCourseListAdapter.CourseActionListener {

    /** Cleared when a course's download state changed elsewhere; the list reloads on resume. */
    public static boolean coursesUpToDate = true;
    /** Set when the courses changed elsewhere (a course unarchived); the list reloads on resume. */
    public static boolean refreshNeeded = false;

    private final ArrayList<BookEntity> courses = new ArrayList<>();
    private final ArrayList<VerticalFilter> filters = new ArrayList<>();
    private final List<String> activeFilters = new ArrayList<>();
    private MyCourseListAdapter courseAdapter;
    private VerticalFilterAdapter filterAdapter;
    private ProgressBar progressBar;
    private TextView noDataText;
    private ApplicationLevel appLevel;
    private String importCourseId;
    private LoadCoursesTask loadTask;

    private final ActivityResultLauncher<Uri> importPicker = registerForActivityResult(
            new ActivityResultContracts.OpenDocumentTree(), this::onImportFolderPicked);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter, container, false);
        appLevel = ApplicationLevel.getInstance();
        progressBar = view.findViewById(R.id.course_progress_bar);
        noDataText = view.findViewById(R.id.no_data_text);
        RecyclerView courseList = view.findViewById(R.id.course_items_list);
        courseList.setLayoutManager(new LinearLayoutManager(requireContext()));
        courseAdapter = new MyCourseListAdapter(this, requireActivity(), courses);
        courseList.setAdapter(courseAdapter);
        RecyclerView filterList = view.findViewById(R.id.filter_list);
        filterList.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));
        filterAdapter = new VerticalFilterAdapter(this, filters);
        filterList.setAdapter(filterAdapter);
        loadCourses();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshNeeded || !coursesUpToDate) {
            refreshNeeded = false;
            loadCourses();
        }
    }

    @Override
    public void onDestroyView() {
        if (loadTask != null)
            loadTask.cancel(true);
        super.onDestroyView();
    }

    private void loadCourses() {
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new LoadCoursesTask(new ArrayList<>(activeFilters));
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** A chip was tapped: the courses of the filters still shown are listed. */
    public void onFilterRemoved(VerticalFilter removed, ArrayList<VerticalFilter> shown) {
        activeFilters.clear();
        for (VerticalFilter filter : shown) {
            if (filter != removed && filter.getId() != null)
                activeFilters.add(filter.getId().getGalridexResourceGalridexFilter1());
        }
        loadCourses();
    }

    @Override
    public void onCourseSelected(BookEntity book) {
        Intent intent = new Intent(requireActivity(), CourseTocActivity2.class);
        intent.putExtra("COURSE_ID", book.getBookId());
        intent.putExtra("TITLE", book.getTitle());
        intent.putExtra("COURSE_TYPE", "normal");
        intent.putExtra("IS_DOWNLOADED", book.getDonloadStatus().equalsIgnoreCase("remove"));
        intent.putExtra("IS_ITEM_DOWNLOADABLE", !common.AppUtils.isOnlineOnlyCourse(book.getCourseType()));
        intent.putExtra("IS_SAMPLE", false);
        startActivity(intent);
    }

    @Override
    public void onImportCourse(BookEntity entity) {
        importCourseId = entity.getBookId();
        importPicker.launch(null);
    }

    private void onImportFolderPicked(Uri folder) {
        if (folder != null && importCourseId != null)
            courseAdapter.startDownload(folder, importCourseId);
    }

    @Override
    public void onUnarchiveCourse(String id, int pos) {
    }

    @Override
    public void onArchiveCourse(String id, int pos) {
        new ArchiveCourseTask(id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDownloadCertificate(String id, int pos) {
        new RecorderType(requireActivity(), id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void toast(int text) {
        if (isAdded())
            Toast.makeText(requireContext(), appLevel.getLocalizedString(text, getResources().getResourceEntryName(text)), Toast.LENGTH_SHORT).show();
    }

    /** The user's courses in the filters given (all when none), with the filters of all the user's courses. */
    private class LoadCoursesTask extends AsyncTask<Void, Void, String> {
        private final List<String> filterValues;
        private final ArrayList<BookEntity> loaded = new ArrayList<>();
        private List<VerticalFilter> loadedFilters;

        LoadCoursesTask(List<String> filterValues) {
            this.filterValues = filterValues;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (!AppUtils.isNetworkAvailable(appLevel))
                return "no_internet";
            Map<String, String> params = new HashMap<>();
            params.put("type", "courses");
            params.put("archived", "false");
            params.put("isVerticalFilters", "true");
            params.put("limit", "500");
            params.put("skip", "0");
            if (getArguments() != null)
                params.put("searchQuery", getArguments().getString("SEARCH_QUERY", ""));
            params.put("queryData", filterValues.isEmpty() ? "{}" : "{\"filter1\":" + new JSONArray(filterValues) + "}");
            try {
                ApiResponse response = ApiClient.getEnsuringLogin("v1/users/circleData/get", params, true);
                if (response.getStatusCode() != 200)
                    return "false";
                JSONObject body = new JSONObject(response.getBody());
                JSONArray data = body.getJSONObject("data").getJSONArray("data");
                SessionUtility session = SessionUtility.getInstance(appLevel);
                List<String> excluded = Arrays.asList(session.getExcludedIds().split("\\s*,\\s*"));
                for (int i = 0; i < data.length(); i++)
                    loaded.add(AppUtils.parseBookEntity(session, data.getJSONObject(i), excluded));
                JSONArray vertical = body.optJSONArray("verticalFilters");
                if (vertical != null && filterValues.isEmpty())
                    loadedFilters = Arrays.asList(new Gson().fromJson(vertical.toString(), VerticalFilter[].class));
                return "true";
            } catch (IOException | IllegalStateException | JSONException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            if (!result.equals("true")) {
                toast(result.equals("no_internet") ? R.string.nointernet : R.string.somethingwentwrong);
                return;
            }
            coursesUpToDate = true;
            courses.clear();
            courses.addAll(loaded);
            courseAdapter.updateBooks(courses);
            if (loadedFilters != null) {
                filters.clear();
                filters.addAll(loadedFilters);
                filterAdapter.notifyDataSetChanged();
            }
            noDataText.setText(appLevel.getLocalizedString(R.string.no_courses_yet, "no_courses_yet"));
            noDataText.setVisibility(courses.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /** Moves a course to the archive (POST courses/{id}/archive); it leaves this list. */
    private class ArchiveCourseTask extends AsyncTask<Void, Void, Boolean> {
        private final String courseId;

        ArchiveCourseTask(String courseId) {
            this.courseId = courseId;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                return ApiClient.post("courses/" + courseId + "/archive", new HashMap<>()).getStatusCode() == 200;
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean archived) {
            if (!archived) {
                toast(R.string.somethingwentwrong);
                return;
            }
            for (int i = 0; i < courses.size(); i++) {
                if (courses.get(i).getBookId().equals(courseId)) {
                    courses.remove(i);
                    break;
                }
            }
            courseAdapter.updateBooks(courses);
            toast(R.string.archive_course_success_msg);
        }
    }
}
