/*
 * Shows a non-cancelable bottom sheet telling the user they already hold this enrollment, with two
 * ways out. newInstance stores an optional expiry timestamp and an optional remaining time in the
 * arguments, and initViews picks the subtitle from them once the binding is inflated. One button
 * closes the sheet and finishes the host activity. Tapping the title dismisses the sheet and
 * resumes checkout in the host, which must be OrderDetailsActivity.
 */
package app.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.bindings.FragmentAlreadyEnrolledBinding
import app.common.AppUtils
import app.common.Analytics2
import app.common.CourseNavigator
import com.galridex.reader.activity.OrderDetailsActivity
import com.spbmacademy.courses.R

class AlreadyEnrolledDialog: BottomSheetDialogFragment() {
    
    companion object {

        /**
         * A null value is simply not stored, and initViews then reads it as 0, the same as a
         * non-positive value.
         */
        fun newInstance(validTill: Long?, timeRemaining: Long?) : AlreadyEnrolledDialog {
            val args = Bundle()
            if (validTill != null) {
                args.putLong("VALID_TILL", validTill)
            }

            if (timeRemaining != null) {
                args.putLong("TIME_REMAINING", timeRemaining)
            }

            val dialog =  AlreadyEnrolledDialog()
            dialog.arguments = args
            return dialog
        }
    }
    
    /**
     * Assigned in onCreateView, so it must not be read before the view exists.
     */
    lateinit var binding: FragmentAlreadyEnrolledBinding

    private fun onExitClick(view: View) {
        Analytics2.logExit()
        dismiss()
        requireActivity().finish()
    }

    /**
     * Each requireActivity() cast throws ClassCastException unless the host is
     * OrderDetailsActivity. The calls run in order: apply PG charges, clear fromLoginRegister,
     * then start checkout.
     */
    private fun onViewOrderClick(view: View) {
        dismiss()
        val activity = requireActivity()
        CourseNavigator.hideProgress()
        (requireActivity() as OrderDetailsActivity).applyPgCharges()
        (requireActivity() as OrderDetailsActivity).fromLoginRegister = false
        (requireActivity() as OrderDetailsActivity).handleCheckoutStart()
    }

    private fun initViews() {
        // An expiry date takes priority over remaining time; a missing key reads as 0 and falls
        // through. Example: a VALID_TILL value formats as "dd MMM yyyy", such as "05 Mar 2025".
        if ((arguments?.getLong("VALID_TILL") ?: 0L) > 0L) {
            val validTill = AppUtils.formatDate(arguments?.getLong("VALID_TILL") ?: 0L, "dd MMM yyyy")
            binding.subtitleText.text = getString(R.string.already_enrolled_alert_1, validTill)
        } else if ((arguments?.getLong("TIME_REMAINING") ?: 0L) > 0L) {
            // Integer division gives whole hours, rounded down. For example, 7200 gives 2 and 3599
            // gives 0.
            val timeInHour = (arguments?.getLong("TIME_REMAINING") ?: 0L) / 3600
            binding.subtitleText.text = getString(R.string.already_enrolled_alert_2, timeInHour)
        } else {
            binding.subtitleText.text = getString(R.string.already_enrolled_alert)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialog);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_already_enrolled, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.actionButton.setOnClickListener(::onExitClick)
        binding.titleText.setOnClickListener(::onViewOrderClick)
        initViews()
        // With cancel turned off, back or an outside tap does not close the sheet, so the user
        // must choose one of the two actions.
        setCancelable(false)
    }
    
}
