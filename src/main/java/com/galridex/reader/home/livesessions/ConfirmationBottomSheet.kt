/*
 * Shows a bottom sheet confirming a live-session action. newInstance stores an order id, a button
 * label and supporting text in the fragment arguments, and onCreate reads them back under the same
 * keys. onViewCreated fills the views and picks between a recording message and a
 * registration-success message. The dialog's show listener sets the peek height once the content
 * has been laid out. A caller registers an OnConfirmListener through setListener: the confirm
 * button reports its text to that listener and dismisses the sheet, while the close button only
 * dismisses it.
 */
package com.galridex.reader.home.livesessions

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.bindings.ConfirmationBottomSheetBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.spbmacademy.courses.R

class ConfirmationBottomSheet : BottomSheetDialogFragment() {

    private var buttonLabel: String? = null
    private var supportingLabel: String? = null
    private var orderId: String? = null

    private var listener: OnConfirmListener? = null
    private lateinit var binding: ConfirmationBottomSheetBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The keys must match those written in newInstance; with no arguments all three labels
        // stay null and the bound views show empty text.
        arguments?.let {
            buttonLabel = it.getString("button_label")
            supportingLabel = it.getString("supporting_label")
            orderId = it.getString("ORDER_ID")
        }
        // setStyle has to be called before the dialog is created, which is why it runs here and
        // not in onCreateDialog.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val btsDialog = super.onCreateDialog(savedInstanceState)

        // The content height is only known once the dialog is shown, so the peek height is applied
        // from the show listener.
        btsDialog.setOnShowListener {
            setPeekHeightOnShow(it)
        }

        return btsDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        binding = ConfirmationBottomSheetBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.orderIdText.text = orderId
        binding.confirmButton.text = buttonLabel


        // Matching the localized watch_recording string selects the recording variant; any other
        // label, null included, takes the registration branch.
        if (buttonLabel == getString(R.string.watch_recording)) {

            binding.titleText.text =
                getString(R.string.access_the_recording_from_your_account)
            binding.subtitleText.text = ""
            binding.supportingText.text = ""

        } else {

            binding.titleText.text = getString(R.string.registration_successful)
            binding.subtitleText.text =
                getString(R.string.check_updates_about_this_webinar_directly_in_your_inbox)
            binding.supportingText.text = supportingLabel

        }


        binding.closeButton.setOnClickListener(::onCloseClick)
        binding.confirmButton.setOnClickListener(::onConfirmClick)
    }

    private fun setPeekHeightOnShow(dialog: DialogInterface) {
        // design_bottom_sheet is the Material container that holds this fragment's view. Its
        // behavior's peek height is set to the content height so the sheet opens showing all of
        // the content.
        val d = dialog as BottomSheetDialog

        val bottomSheetInternal =
            d.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
        val behaviour = BottomSheetBehavior.from(bottomSheetInternal)
        behaviour.peekHeight = binding.contentContainer.height

    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun onConfirmClick(view: View) {
        // The listener gets the button text, which is the buttonLabel argument, so it can tell
        // which action was confirmed. dismissAllowingStateLoss lets the sheet close even after the
        // host's state has been saved.
        listener?.onConfirm(binding.confirmButton.text.toString())
        dismissAllowingStateLoss()

    }

    // Setter method for the listener
    fun setListener(listener: OnConfirmListener?) {
        // A null argument is ignored, so passing null never clears a listener set earlier.
        listener?.let { this.listener = it }
    }

    // Interface for the listener
    interface OnConfirmListener {
        fun onConfirm(buttonLabel: String)
    }

    companion object {
        fun newInstance(
            orderId: String,
            buttonLabel: String,
            supportingLabel: String,

            ): ConfirmationBottomSheet {
            val fragment = ConfirmationBottomSheet()
            val args = Bundle().apply {
                putString("ORDER_ID", orderId)
                putString("button_label", buttonLabel)
                putString("supporting_label", supportingLabel)

            }
            fragment.arguments = args
            return fragment
        }
    }
}
