/*
 * Shows the report for one assessment whose title, id and display flags arrive as intent extras.
 * onCreate reads the extras and starts LoadReportsTask. That task fetches the assessment's user
 * report and adds one AssessmentReportEntity for each of the liveReport and practiceReport keys
 * the response has; on success, setupViewPager puts the list into a ViewPager. reports is filled
 * on the background thread and read only after onPostExecute, which AsyncTask runs after
 * doInBackground has finished.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.AssessmentReportEntity;
import com.spbmacademy.courses.R;

import api.client.ApiClient;
import api.client.ApiResponse;

import app.adapters.OutboundAudioStats;
import app.common.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AssessmentAnalyticsActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Holds zero, one or two entries, live before practice; each carries the whole response body,
     * not just its own section.
     */
    private ArrayList<AssessmentReportEntity> reports=new ArrayList<>();
    private String assessmentTitle="";
    private String assessmentId="";
    private boolean instantReport=false;
    private String postSubmitMessage="";
    private ProgressBar progressBar;
    private ApplicationLevel appLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assessment_report);

        appLevel = ApplicationLevel.getInstance();
        // When analytics is enabled, FLAG_SECURE keeps the report out of screenshots and the
        // recent-apps preview.
        if (appLevel.isAnalyticsEnabled())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        //Set Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(appLevel.getLocalizedString(R.string.reports,"reports"));
        }

        progressBar= findViewById(R.id.assessment_report_progress_bar);
        viewPager = findViewById(R.id.report_pager);
        tabLayout = findViewById(R.id.tabs);

        // getExtras() returns null when the intent has no extras, and the next line would then
        // throw, so callers must supply these keys. A missing string key reads as null and a
        // missing INSTANT_REPORT as false.
        Bundle bundle=getIntent().getExtras();
        this.assessmentTitle=bundle.getString("ASSESSMENT_TITLE");
        this.assessmentId=bundle.getString("ASSESSMENT_id");
        this.instantReport=bundle.getBoolean("INSTANT_REPORT");
        this.postSubmitMessage=bundle.getString("POST_SUBMIT_MESSAGE");

        // Runs on the serial executor; assessmentId becomes params[0] in doInBackground.
        new LoadReportsTask().execute(this.assessmentId);
    }

    private void setupViewPager() {
        OutboundAudioStats adapter = new OutboundAudioStats(getSupportFragmentManager(), reports,assessmentId,assessmentTitle);

        viewPager.setAdapter(adapter);
        // Give the TabLayout the ViewPager
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        tabLayout.setupWithViewPager(viewPager);
        // The tabs are linked to the pager but hidden, so pages are reached only by swiping.
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    private class LoadReportsTask extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... params) {
            ApiResponse apiResponse = null;
            Map<String, String> urlParams = new HashMap<>();
            // The assessment id goes both into the path and into the parameter map.
            urlParams.put("assessmentId", params[0]);

            try {
                apiResponse = ApiClient.get("v1/assessments/" + params[0] + "/users",urlParams);
                if (apiResponse.getStatusCode() == 200) {
                    // The mismatch text is checked only on a 200 response, after trimming; with
                    // any other code it ends as "false".
                    if(apiResponse.getBody().trim().equals("Auth token do not match")) {
                        return apiResponse.getBody();
                    } else {
                        JSONObject object=new JSONObject(apiResponse.getBody());
                        // Each key present adds one page. A 200 body with neither key still
                        // returns "true", which builds a pager with no pages.
                        if(object.has("liveReport")) {
                            AssessmentReportEntity reportEntity = new AssessmentReportEntity();
                            reportEntity.setReportData(apiResponse.getBody());
                            reportEntity.setReportTitle(appLevel.getLocalizedString(R.string.live_test_report,"live_test_report"));
                            reportEntity.setInstantReport(instantReport);
                            reportEntity.setPostSubmitMessage(postSubmitMessage);
                            reports.add(reportEntity);
                        }
                        if(object.has("practiceReport")) {
                            AssessmentReportEntity reportEntity = new AssessmentReportEntity();
                            reportEntity.setReportData(apiResponse.getBody());
                            reportEntity.setReportTitle(appLevel.getLocalizedString(R.string.practice_test_report,"practice_test_report"));
                            reportEntity.setInstantReport(instantReport);
                            reportEntity.setPostSubmitMessage(postSubmitMessage);
                            reports.add(reportEntity);
                        }
                        return "true";
                    }
                } else {
                    return "false";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            progressBar.setVisibility(View.GONE);
            if (status.equals("true")) {
                setupViewPager();
            } else if(status.equals("Auth token do not match")){
                // The activity stays open here; only AppUtils.handleAuthTokenMismatch acts on the
                // mismatch.
                this.cancel(true);
                AppUtils.handleAuthTokenMismatch(AssessmentAnalyticsActivity.this);
            } else {
                // For "false", the pager never gets an adapter and the screen shows only this
                // toast.
                Toast.makeText(AssessmentAnalyticsActivity.this,
                        appLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

}
