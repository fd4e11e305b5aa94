package app.dialogs;

import android.os.Bundle;

/** The tests of the assessment ASSESSMENT_id (its description, subjects, tests to take and taken). */
public class AssessmentsFragment extends AssessmentFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requireArguments().putString("ITEM_TYPE", "assessments");
        requireArguments().putString("ITEM_WEB_URL", requireArguments().getString("ASSESSMENT_id"));
    }
}
