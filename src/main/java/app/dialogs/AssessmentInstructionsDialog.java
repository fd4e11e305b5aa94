/*
 * Shows a full-screen, untitled dialog that renders assessment instructions as HTML in a web view
 * and waits for the user to start. The instruction text comes from the fragment arguments, with
 * built-in default text when it is empty, and a swipe hint is always put in front of it. Tapping
 * Start dismisses the dialog and, for timed assessments, starts the player activity's static
 * timer. Pressing Back finishes the host activity instead of only closing the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.spbmacademy.courses.R;

public class AssessmentInstructionsDialog extends DialogFragment {
    /**
     * Starts empty so that the default instructions apply when the arguments carry no instruction
     * key.
     */
    private String instructions = "";
    private boolean isTimed = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogview = inflater.inflate(R.layout.assessment_instructions_dialog_fragment, container, false);
        // Window features must be requested before the dialog content is shown, so this is done in
        // onCreateView. Outside touches are ignored, which leaves Start or Back as the only ways
        // out.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener((dialog, keyCode, event) -> onDialogKey(dialog, keyCode, event));
        WebView assessmentInstructionsWebView = (WebView) dialogview.findViewById(R.id.assessment_instruction_web_view);
        Button btnStartAssessment = (Button) dialogview.findViewById(R.id.assessment_instruction_diaog_button);
        Bundle extras = getArguments();
        if (extras.containsKey("ASSESSMENT_INSTRUCTION")) {
            instructions = extras.getString("ASSESSMENT_INSTRUCTION");
        }
        isTimed = extras.getBoolean("is_timer");
        // Only an empty string gets the default text; a non-empty instruction from the arguments
        // is used as given.
        if (instructions != null && instructions.isEmpty()) {
            instructions = "<div><b>1.</b>Do not use calculators, log tables, dictionaries, or any printed or online reference material while taking this test. <br/><b>2.</b>You may use rough paper for this test.<br/><b>3.</b> To maximize the usefulness of this test it is strongly advised that you complete it in one sitting.<br/><b>4.</b>Click the Start button once you are ready! </div>";
        }
        // The hint is added after the default check, so it appears above both supplied and default
        // instructions.
        instructions = "<div><center><img src=\"file:///android_asset/swipe.gif\"></br><b>Swipe Left for Next question.</b></center></div>" + instructions;
        WebSettings settings = assessmentInstructionsWebView.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // File access lets the page load the hint image from the app's asset folder.
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);
        settings.setMixedContentMode(0);
        settings.setLoadsImagesAutomatically(true);
        assessmentInstructionsWebView.setLongClickable(false);
        // Relative URLs inside the instruction HTML resolve against this base.
        assessmentInstructionsWebView.loadDataWithBaseURL("https://courses-portal.example/readerapi/", instructions, "text/html", "UTF-8", null);
        btnStartAssessment.setOnClickListener((view) -> onStartClicked(view));
        return dialogview;
    }

    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back ends the whole host activity, so the assessment is only reached through Start.
        // Returning true consumes the key, so the dialog's own back dismissal does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getActivity().finish();
            return true;
        }
        return false;
    }

    private void onStartClicked(View view) {
        getDialog().dismiss();
        // The timer is a static field on the player activity, so for timed assessments the
        // countdown begins only once the instructions close.
        if (isTimed) {
            AssessmentPlayerActivity2.timer.start();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog =

                getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Set in onStart because the dialog window exists by then; matching the parent in both
            // directions makes the dialog fill the screen.
            dialog.getWindow().setLayout(width, height);
        }

    }
}
