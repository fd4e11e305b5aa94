/*
 * Shows a bottom sheet of three options for the hosting ExoPlayerActivity. newInstance stores two
 * flags in the fragment arguments, onCreate reads them back, and onCreateView inflates the layout
 * and wires the views. Each option calls its matching activity method and then dismisses the
 * sheet. After layout, the sheet is forced into the expanded state.
 */
package app.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.bindings.PlayerOptionsBinding
import app.common.BundleKeys.INSTANCE as BundleKeys
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.reader.activity.ExoPlayerActivity
import com.spbmacademy.courses.R

class PlayerOptionsDialog : BottomSheetDialogFragment() {

    lateinit var binding: PlayerOptionsBinding

    private var showTopBar: Boolean = true
    private var showBottomBar: Boolean = true


    companion object Factory {
        /**
         * The flags travel in the arguments bundle rather than constructor fields. showTopBar is
         * stored under the showCaption key and showBottomBar under the showQuality key, and
         * onCreate reads them back with the same keys.
         */
        fun newInstance(showTopBar: Boolean, showBottomBar: Boolean): PlayerOptionsDialog {
            val dialog = PlayerOptionsDialog()
            val args = Bundle()
            args.putBoolean(BundleKeys.showCaption, showTopBar)
            args.putBoolean(BundleKeys.showQuality, showBottomBar)
            dialog.arguments = args
            return dialog
        }
    }

    private fun expandSheet(bottomSheetDialogFragment: PlayerOptionsDialog) {
        // Both non-null assertions need the dialog and its bottom sheet view to exist already. For
        // that reason this is only called from the layout listener added in onViewCreated.
        val dialog = bottomSheetDialogFragment.dialog as BottomSheetDialog?
        val bottomSheet =
            dialog!!.findViewById(R.id.design_bottom_sheet) as FrameLayout?
        val behaviour = BottomSheetBehavior.from(bottomSheet!!)
        behaviour.state = BottomSheetBehavior.STATE_EXPANDED
        // A peek height of 0 leaves no partly visible collapsed height below the expanded state.
        behaviour.peekHeight = 0
    }

    private fun setupViews() {
        // The flag from the showCaption key decides whether the third option is shown.
        if (showTopBar)
            binding.thirdOption.visibility = View.VISIBLE
        else
            binding.thirdOption.visibility = View.GONE

        // The cast throws ClassCastException unless the host activity is an ExoPlayerActivity.
        val exoActivity = activity as ExoPlayerActivity
        if (exoActivity.isSecondOptionAvailable())
            binding.secondOption.visibility = View.VISIBLE
        else
            binding.secondOption.visibility = View.GONE

        binding.firstOption.setOnClickListener {
            onFirstOptionClick(exoActivity, this, it)
        }

        binding.secondOption.setOnClickListener {
            onSecondOptionClick(exoActivity, this, it)
        }

        binding.thirdOption.setOnClickListener {
            onThirdOptionClick(exoActivity, this, it)
        }
    }

    /**
     * Each click handler notifies the activity first and then dismisses the sheet.
     */
    private fun onFirstOptionClick(activity: ExoPlayerActivity, fragment: PlayerOptionsDialog, view: View?) {
        activity.onFirstOptionSelected()
        fragment.dismiss()
    }

    private fun onSecondOptionClick(activity: ExoPlayerActivity, fragment: PlayerOptionsDialog, view: View?) {
        activity.onSecondOptionSelected()
        fragment.dismiss()
    }

    private fun onThirdOptionClick(activity: ExoPlayerActivity, fragment: PlayerOptionsDialog, view: View?) {
        activity.onThirdOptionSelected()
        fragment.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is set before super.onCreate so that it is in place before the dialog is
        // built.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog)
        super.onCreate(savedInstanceState)
        // With no arguments, both flags keep their default of true. With arguments that lack a
        // key, getBoolean returns false.
        arguments?.let {
            showTopBar = it.getBoolean(BundleKeys.showCaption)
            showBottomBar = it.getBoolean(BundleKeys.showQuality)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // binding must be assigned before setupViews runs, because setupViews reads it.
        binding = PlayerOptionsBinding.inflate(inflater, container, false)
        setupViews()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is never removed, so each later global layout pass of this view tree calls
        // expandSheet again.
        val viewTreeObserver = view.viewTreeObserver
        // Fully expands the sheet once it has been laid out
        viewTreeObserver.addOnGlobalLayoutListener { expandSheet(this) }
    }



}
