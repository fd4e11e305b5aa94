/*
 * Shows a bottom sheet with "next" and "previous" labels taken from the arguments and forwards
 * taps on them to a NavigationListener. The caller sets that listener, which is also told when the
 * sheet is dismissed. On a configuration change the sheet dismisses itself. After each layout pass
 * it forces itself fully expanded.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.spbmacademy.courses.R;

public class NextPrevBottomSheet extends BottomSheetDialogFragment {

    /**
     * Set through setListener before a label is tapped; onDismiss also copes with it being unset.
     */
    private NavigationListener listener;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dismissing here also triggers onDismiss, so the listener hears onDismissed.
        if (getDialog() != null)
            getDialog().dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.next_prev_bottom_shteet, container, false);
        TextView next_label = view.findViewById(R.id.next_item_label);
        TextView prev_label = view.findViewById(R.id.prev_item_label);

        Bundle args = this.getArguments();
        if (args != null) {

            next_label.setText(args.getString("NEXT_LABEL"));
            prev_label.setText(args.getString("PREV_LABEL"));
        }

        next_label.setOnClickListener(this::onNextClicked);
        prev_label.setOnClickListener(this::onPrevClicked);
        return view;
    }

    private void onNextClicked(View v) {
        listener.onNext();
    }

    private void onPrevClicked(View v) {
        listener.onPrevious();
    }

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null)
            listener.onDismissed();
        super.onDismiss(dialog);
    }

    public interface NavigationListener {
        void onNext();

        void onPrevious();

        void onDismissed();
    }

    // Shows the sheet fully expanded with no collapsed peek state.
    private void expandBottomSheet() {
        // design_bottom_sheet is the container id that the Material bottom sheet dialog uses for
        // the content.
        FrameLayout bottomSheet = ((BottomSheetDialog) this.getDialog())
                .findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // A peek height of 0 removes the collapsed state.
        behavior.setPeekHeight(0);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout listener is never removed, so the sheet is forced back to expanded on every
        // later layout pass.
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> expandBottomSheet());
    }
}
