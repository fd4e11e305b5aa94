/*
 * Shows the user's archived courses in a grid and lets the user restore one. onCreate builds the
 * views and starts LoadArchivedCoursesTask. That task fetches the archived list off the UI thread
 * and reduces the outcome to a status string. Its onPostExecute copies its list into the shared
 * courses list and then either refreshes the adapter or shows an empty or error state. Unarchive
 * and certificate taps from MyCourseListAdapter arrive through CourseActionListener, and each
 * starts its own AsyncTask after cancelling the previous one of that kind. UnarchiveCourseTask
 * removes the restored course from courses by the adapter position, so the list must not change
 * between a tap and its result.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.client.ApiClient;
import api.client.ApiResponse;

import app.adapters.MyCourseListAdapter;
import app.common.AppUtils;
import app.common.RecorderType;
import app.common.SessionUtility;
import app.dialogs.FilterFragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.spbmacademy.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveCoursesActivity extends AppCompatActivity implements MyCourseListAdapter.CourseActionListener {
    /**
     * The last load started; loadArchivedCourses cancels it before starting another, so only one
     * load can reach onPostExecute.
     */
    public ArchiveCoursesActivity.LoadArchivedCoursesTask archiveTask;
    public String type="courses";
    private TextView noDataText;
    private ImageView emptyListIcon;
    private RecyclerView courseList;
    private ProgressBar progressBar;
    private SessionUtility userPrefs;
    private ApplicationLevel appLevel;
    /**
     * Backing list handed to the adapter and to updateBooks; it is changed only in the tasks'
     * onPostExecute, on the UI thread.
     */
    private final ArrayList<BookEntity> courses = new ArrayList<>();
    private MyCourseListAdapter courseAdapter;
    /**
     * Ids from the comma-separated string in SessionUtility, passed to AppUtils.parseBookEntity
     * for every parsed entry; after the split it is a fixed-size list from Arrays.asList.
     */
    private List<String> excludedIds = new ArrayList<>();
    private UnarchiveCourseTask unarchiveTask;
    private RecorderType downloadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLevel = ApplicationLevel.getInstance();
        // In offline mode, FLAG_SECURE keeps this window out of screenshots and the recent-apps
        // preview.
        if (appLevel.isOfflineMode()) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_my_package_courses);
        //Set Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(appLevel.getLocalizedString(R.string.archived,"archived"));
        }

        userPrefs = SessionUtility.getInstance(this);

        emptyListIcon = findViewById(R.id.empty_list_icon);
        noDataText = findViewById(R.id.no_data_text);
        courseList = findViewById(R.id.course_items_list);
        progressBar=findViewById(R.id.course_progress_bar);

        int noOfColumns = getResources().getInteger(R.integer.store_courses_columns_count_list);
        courseList.setLayoutManager(new GridLayoutManager(this, noOfColumns));

        // The split also trims spaces around commas, so "a, b ,c" gives [a, b, c]; the empty check
        // keeps an empty setting from becoming a one-element list.
        if(!userPrefs.getExcludedIds().isEmpty())
            excludedIds= Arrays.asList(userPrefs.getExcludedIds().split("\\s*,\\s*"));

        courseAdapter = new MyCourseListAdapter(this, this, courses, true);
        courseList.setAdapter(courseAdapter);


        // courses is a new, empty field in onCreate, so this always starts the first load.
        if(courses.size() == 0)
            loadArchivedCourses();
    }

    private void loadArchivedCourses(){
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older load cannot
        // overwrite courses after a newer one.
        if (archiveTask != null) {
            archiveTask.cancel(true);
        }
        archiveTask = new LoadArchivedCoursesTask();
        // execute uses AsyncTask's serial executor; doInBackground ignores the argument.
        archiveTask.execute("");
    }

    @Override
    public void onCourseSelected(BookEntity item) {
    }

    @Override
    public void onArchiveCourse(String publicationId, int position) {
    }

    @Override
    public void onUnarchiveCourse(String publicationId,int position) {
        // Only the latest unarchive updates the UI, because a cancelled task skips onPostExecute,
        // even though its POST may already have reached the server.
        if (unarchiveTask != null) {
            unarchiveTask.cancel(true);
        }
        unarchiveTask = new UnarchiveCourseTask(position,publicationId);
        // The thread pool lets this run while a load is still queued on the serial executor.
        unarchiveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onImportCourse(BookEntity courseData) {

    }

    @Override
    public void onDownloadCertificate(String cid,int position) {
        // Cancelling the earlier RecorderType means at most one certificate task started here is
        // still live.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        downloadTask = new RecorderType(this,cid);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating items gives an empty options menu; the toolbar's up
        // arrow still reaches onOptionsItemSelected.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow enabled in onCreate arrives as android.R.id.home and acts like the back
        // button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class LoadArchivedCoursesTask extends AsyncTask<String, String, String> {
        /**
         * Filled only when the archived list comes back empty; onPostExecute does not read it.
         */
        int activeUserCount=0;
        // The task's copy of courses, made on the UI thread; onPostExecute puts it back into courses.
        private final ArrayList<BookEntity> loaded = new ArrayList<>(courses);


        /**
         * Expects {"data":{"data":[...]}}. loaded is cleared only after both keys parse, so a
         * malformed body keeps the old list. A bad entry partway through stops the loop, and the
         * entries already added stay.
         */
        private void parseCourses(String categoryLevel) {
            try {
                JSONObject allCategories=new JSONObject(categoryLevel).getJSONObject("data");
                JSONArray jsonArray;
                jsonArray=allCategories.getJSONArray("data");
                loaded.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    loaded.add(AppUtils.parseBookEntity(userPrefs,jsonArray.getJSONObject(i),excludedIds));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        @Override
        protected String doInBackground(String... params) {

            // onPostExecute matches these return values as exact strings: "true", "false",
            // "no_data", "no_internet" and the auth-mismatch message.
            if (AppUtils.isNetworkAvailable(ArchiveCoursesActivity.this)) {
                // Placeholder; either the call below replaces it or the method returns before
                // reading it.
                ApiResponse response = new ApiResponse("", AppUtils.defaultResponseCode);
                Map<String, String> apiParams = new HashMap<>();
                apiParams.put("type","courses");
                JSONObject queryObj=new JSONObject();
                apiParams.put("queryData", queryObj.toString());
                apiParams.put("categoryLevel", "1");
                apiParams.put("isVerticalFilters", "false");
                // With limit 500 and skip 0 the request covers the first 500 entries, and no
                // further page is requested.
                apiParams.put("limit", "500");
                apiParams.put("skip", "0");
                apiParams.put("apiVersion", "5");
                apiParams.put("archived","true");
                try {
                    response=ApiClient.getEnsuringLogin("v1/users/circleData/get",apiParams,true);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }
                // The auth-mismatch body is tested before the status code, so it wins whatever
                // code came with it.
                if (response.getBody().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else if (response.getStatusCode() == 200) {
                    parseCourses(response.getBody());
                    // If parsing failed, loaded still holds the earlier courses. For example, four
                    // old courses plus a malformed 200 body still return "true" with those four.
                    if(loaded.size()>0)
                        return "true";
                    else {
                        apiParams.clear();
                        try {
                            // The active-user count is asked for only in the empty case. Any
                            // failure is swallowed, and the result is "no_data" either way.
                            response = ApiClient.getEnsuringLogin("organizations/"+appLevel.getOrganisationId()+"/activeUsers/count",apiParams,true);
                            if(response.getStatusCode()==200)
                                activeUserCount=new JSONObject(response.getBody()).getInt("count");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return "no_data";
                    }
                } else {
                    return "false";
                }
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String status) {
            progressBar.setVisibility(View.GONE);
            // loaded began as a copy of courses, so copying it back on every status leaves courses
            // unchanged on failure; with "no_internet", the old list comes back as it was.
            courses.clear();
            courses.addAll(loaded);
            switch (status) {
                case "true":
                    courseAdapter.updateBooks(courses);
                    break;
                case "no_internet":
                    courseList.setVisibility(View.GONE);
                    emptyListIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                    noDataText.setText(appLevel.getLocalizedString(R.string.no_internet_connection2,"no_internet_connection2"));
                    emptyListIcon.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.VISIBLE);
                    break;
                case "no_data":
                    courseList.setVisibility(View.GONE);
                    emptyListIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                    noDataText.setText(appLevel.getLocalizedString(R.string.donthavearchivedcourse,"donthavearchivedcourse"));
                    emptyListIcon.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.VISIBLE);
                    break;
                case "Auth token do not match":
                    // cancel only marks the task, since it is already in onPostExecute; finish
                    // closes the screen after AppUtils has handled the mismatch.
                    this.cancel(true);
                    AppUtils.handleAuthTokenMismatch(ArchiveCoursesActivity.this);
                    finish();
                    break;
                // Reached for "false", covering network exceptions and non-200 codes; the list and
                // views keep their earlier state apart from the hidden spinner.
                default:
                    Toast.makeText(ArchiveCoursesActivity.this,
                            appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides any earlier empty-state views so that a reload shows only the spinner until
            // the result arrives.
            noDataText.setVisibility(View.GONE);
            emptyListIcon.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Posts an unarchive for one course and, on success, removes it from courses at the position
     * captured when the user tapped.
     */
    public class UnarchiveCourseTask extends AsyncTask<Void,Void,String>{
        int position=0;
        String courseId="";

        public UnarchiveCourseTask(int position,String courseId){
            this.position=position;
            this.courseId=courseId;
        }

        private void showToast(String message){
            Toast.makeText(ArchiveCoursesActivity.this,message,Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (AppUtils.isNetworkAvailable(ArchiveCoursesActivity.this)) {
                ApiResponse response = new ApiResponse("", AppUtils.defaultResponseCode);
                Map<String, String> apiParams = new HashMap<>();
                try {
                    // The parameter map is empty; the course id goes only in the path.
                    response = ApiClient.post("courses/"+courseId+"/unarchive", apiParams);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }
                if (response.getBody().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }
                // Any code other than 200 counts as failure.
                return response.getStatusCode()==200?"true":"false";
            }
            return "no_internet";
        }

        @Override
        protected void onPostExecute(String status) {
            progressBar.setVisibility(View.GONE);
            // Every value doInBackground returns has a case; any other string would only hide the
            // spinner.
            switch (status) {
                case "true":
                    // On success the change is recorded outside this screen first, through the
                    // static FilterFragment flag and the per-user mark in SessionUtility, and only
                    // then is the local list updated.
                    FilterFragment.refreshNeeded=true;
                    userPrefs.markCourseUnarchived(appLevel.getUserId(),courseId);
                    // remove(int) drops by index, so position must still match courses, and an
                    // index past the end throws IndexOutOfBoundsException. For example, removing
                    // position 1 of three courses leaves two and keeps the grid; removing the last
                    // one leaves size 0 and shows the empty state below.
                    courses.remove(position);
                    courseAdapter.updateBooks(courses);
                    if(courses.size()==0) {
                        courseList.setVisibility(View.GONE);
                        emptyListIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                        noDataText.setText(appLevel.getLocalizedString(R.string.no_data_message,"no_data_message"));
                        emptyListIcon.setVisibility(View.VISIBLE);
                        noDataText.setVisibility(View.VISIBLE);
                    }
                    showToast(appLevel.getLocalizedString(R.string.unarchive_course_success_msg,"unarchive_course_success_msg"));
                    break;
                case "false":
                    showToast(appLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"));
                    break;
                case "no_internet":
                    showToast(appLevel.getLocalizedString(R.string.nointernet,"nointernet"));
                    break;
                case "Auth token do not match":
                    // cancel only marks the finished task; the activity closes after AppUtils
                    // handles the mismatch.
                    this.cancel(true);
                    AppUtils.handleAuthTokenMismatch(ArchiveCoursesActivity.this);
                    finish();
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

}
