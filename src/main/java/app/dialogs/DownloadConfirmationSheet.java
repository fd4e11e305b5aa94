/*
 * Bottom sheet that asks the user to confirm one of three download actions: deleting an already
 * downloaded file, cancelling a download, or acknowledging that a course cannot be downloaded.
 * Callers configure it with setup before it is shown. The two mode flags are saved and restored
 * across recreation, but the listener is not, so after recreation confirm only dismisses.
 * onCreateView picks the texts by mode, with unavailable mode taking priority over delete mode.
 * The support email falls back to a constant when the session has none.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import app.common.SessionUtility;
import app.common.SupportConstants;

public class DownloadConfirmationSheet  extends BottomSheetDialogFragment {

    private AppCompatTextView titleView;
    private AppCompatTextView subtitleView;

    private MaterialButton confirmButton;
    private MaterialButton cancelButton;

    /**
     * Boxed so that "never set" (null) stays apart from false. Null behaves like false in every
     * check and is not written to the saved state.
     */
    private Boolean deleteMode = null;
    private Boolean unavailableMode = null;

    /**
     * Supplied by the caller; a confirm tap invokes at most one of these, chosen by deleteMode.
     */
    public interface DownloadConfirmationListener {
        void onDeleteFile();
        void onCancelDownload();
    }

    private DownloadConfirmationListener listener;
    private ApplicationLevel appLevel;

    private SessionUtility session;
    private String supportEmail;

    /**
     * Unavailable mode wins and only dismisses; the listener is never called. In the other modes
     * a null listener (for example after the sheet is recreated) also only dismisses.
     */
    private void onConfirmClicked(View v) {
        if (unavailableMode != null && unavailableMode) {
            dismiss();
            return;
        }

        if (listener == null) {
            dismiss();
            return;
        }

        // Anything other than delete mode true, including null, is treated as confirming a
        // download cancel. For example, setup(null, false, l) calls l.onCancelDownload().
        if (deleteMode != null && deleteMode) {
            listener.onDeleteFile();
        } else {
            listener.onCancelDownload();
        }
        dismiss();
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    @Override
    public int getTheme() {
        return R.style.CustomBottomSheetDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
        // Only keys that were written are read back, so a flag that was null before recreation
        // stays null.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("deleteMode")) {
                deleteMode = savedInstanceState.getBoolean("deleteMode");
            }
            if (savedInstanceState.containsKey("unavailableMode")) {
                unavailableMode = savedInstanceState.getBoolean("unavailableMode");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (deleteMode != null) {
            outState.putBoolean("deleteMode", deleteMode);
        }
        if (unavailableMode != null) {
            outState.putBoolean("unavailableMode", unavailableMode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottomsheet_download_confirmation, container, false);

        titleView = (AppCompatTextView) view.findViewById(R.id.txt_title);
        subtitleView = (AppCompatTextView) view.findViewById(R.id.txt_sub_title);
        confirmButton = (MaterialButton) view.findViewById(R.id.btn_delete);
        cancelButton = (MaterialButton) view.findViewById(R.id.btn_cancel);

        this.appLevel = ApplicationLevel.getInstance();

        session = SessionUtility.from(getActivity());
        // An empty session value falls back to the default support address, which the unavailable
        // message displays.
        supportEmail = session.getString("supportEmailBCC");
        if (supportEmail.isEmpty()) {
            supportEmail = SupportConstants.defaultSupportEmail;
        }

        // Checked first, so when both flags are true the sheet shows the download error and
        // confirm only dismisses.
        if (unavailableMode != null && unavailableMode) {
            confirmButton.setBackgroundTintList(ContextCompat.getColorStateList(getActivity(),
                    us.zoom.videomeetings.R.color.colorPrimary));

            confirmButton.setText(appLevel.getLocalizedString(R.string.got_it,
                    "got_it"));
            cancelButton.setText(appLevel.getLocalizedString(us.zoom.core.R.string.cancel,
                    "cancel"));
            titleView.setText(appLevel.getLocalizedString(R.string.download_error,
                    "download_error"));
            // The message is filled with the per-course download limit and the support email, both
            // taken from the session.
            subtitleView.setText(appLevel.getLocalizedFormat(R.string.course_not_downloadable_alert,
                    "course_not_downloadable_alert",
                    session.getString("downloadsPerCourse"), supportEmail));
        } else if (deleteMode != null && deleteMode) {
            // Delete mode relabels only the confirm button; the cancel button keeps the text from
            // the layout.
            confirmButton.setText(appLevel.getLocalizedString(R.string.delete,
                    "delete"));
            titleView.setText(appLevel.getLocalizedString(R.string.this_file_is_already_downloaded_on_your_device,
                    "this_file_is_already_downloaded_on_your_device"));
            subtitleView.setText(appLevel.getLocalizedString(R.string.do_you_wish_to_delete_this_file_you_can_always_download_it_again_later,
                    "do_you_wish_to_delete_this_file_you_can_always_download_it_again_later"));
        } else {
            // The cancel-download mode relabels both buttons as yes and no.
            confirmButton.setText(appLevel.getLocalizedString(R.string.yes,
                    "yes"));
            cancelButton.setText(appLevel.getLocalizedString(R.string.no,
                    "no"));
            titleView.setText(appLevel.getLocalizedString(R.string.cancel_download_alert,
                    "cancel_download_alert"));
            subtitleView.setText(appLevel.getLocalizedString(R.string.do_you_wish_to_cancel_this_file_you_can_always_download_it_again_later,
                    "do_you_wish_to_cancel_this_file_you_can_always_download_it_again_later"));
        }

        confirmButton.setOnClickListener((v) -> onConfirmClicked(v));
        cancelButton.setOnClickListener((v) -> onCancelClicked(v));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Must be called before the view is created. onCreateView reads the flags once, so a later
     * call changes only what confirm does, not the texts shown.
     */
    public void setup(Boolean deleteMode, Boolean unavailableMode, DownloadConfirmationListener listener) {
        this.deleteMode = deleteMode;
        this.unavailableMode = unavailableMode;
        this.listener = listener;
    }
}
