package app.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.AssessmentReportEntity;
import com.spbmacademy.courses.R;

import java.util.ArrayList;

import app.dialogs.AssessmentReportFragment;

/**
 * The report screen's pages (AssessmentAnalyticsActivity), one per report: the live test's report
 * reads "liveReport" of the server's body, the practice report "practiceReport".
 */
public class OutboundAudioStats extends FragmentStatePagerAdapter {
    private final ArrayList<AssessmentReportEntity> reports;
    private final String assessmentId, title;

    public OutboundAudioStats(FragmentManager fm, ArrayList<AssessmentReportEntity> reports, String assessmentId, String title) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.reports = reports;
        this.assessmentId = assessmentId;
        this.title = title;
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    @Override
    public Fragment getItem(int position) {
        AssessmentReportEntity report = reports.get(position);
        boolean live = report.getReportTitle().equals(ApplicationLevel.getInstance().getLocalizedString(R.string.live_test_report, "live_test_report"));
        Bundle bundle = new Bundle();
        bundle.putString("REPORT_DATA", report.getReportData());
        bundle.putString("REPORT_KEY", live ? "liveReport" : "practiceReport");
        bundle.putString("ASSESSMENT_id", assessmentId);
        bundle.putString("ASSESSMENT_TITLE", title);
        bundle.putBoolean("INSTANT_REPORT", report.isInstantReport());
        bundle.putString("POST_SUBMIT_MESSAGE", report.getPostSubmitMessage());
        Fragment fragment = new AssessmentReportFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return reports.get(position).getReportTitle();
    }
}
