/*
 * Shows a centered, cancelable dialog announcing that a promo code was applied, with the discount
 * amount highlighted. newInstance puts the AppliedPromoCode parcelable into the arguments. In
 * onViewCreated the labels are localized, the session is fetched, and then the argument is read
 * and turned into an HTML subtitle. The window is sized to full width and wrap-content height with
 * a transparent background, set both when the dialog is created and again in onStart.
 */
package app.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import app.bindings.ButtonTextBinding
import app.common.PriceFormatter
import app.common.SessionUtility
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.models.AppliedPromoCode
import com.spbmacademy.courses.R

class AppliedPromoCodeDialog : DialogFragment() {

    /**
     * Lateinit: it is assigned in onViewCreated before showPromoMessage runs, because that method
     * reads the currency symbol from it.
     */
    private lateinit var sessionUtility: SessionUtility

    companion object {
        fun newInstance(appliedPromoCode: AppliedPromoCode): AppliedPromoCodeDialog {
            val dialog = AppliedPromoCodeDialog()
            val args = Bundle()
            args.putParcelable("PROMO_CODE", appliedPromoCode)
            dialog.arguments = args
            return dialog
        }
    }

    lateinit var binding: ButtonTextBinding
    
    private fun initListeners() {
        binding.actionButton.setOnClickListener(::onCloseClick)
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun bindButtonLabels() {
        val appLevel = ApplicationLevel.getInstance()
        binding.titleText.text = appLevel.getLocalizedString(R.string.bingo, "bingo")
        binding.actionButton.text = appLevel.getLocalizedString(R.string.continue_label, "continue_label")
    }

    private fun showPromoMessage(appliedPromoCode: AppliedPromoCode?) {
        // An empty session currency symbol falls back to the string resource.
        var symbol = sessionUtility.currencySymbol
        if (symbol.isEmpty()) {
            symbol = resources.getString(R.string.currency_symbol)
        }
        val discountText = symbol.plus(PriceFormatter.formatPrice(appliedPromoCode?.discount))
        val colorRes =
                ContextCompat.getColor(requireActivity(), us.zoom.videomeetings.R.color.colorPrimary)
        // The mask drops the alpha byte, so the primary color 0xFF3F51B5 becomes "#3f51b5" for the
        // inline CSS span.
        val hex = "#" + Integer.toHexString(colorRes and 0xffffff)
        val discountHtmlText = "<span style='color:$hex'><b>$discountText</b></span>"
        // The HTML fragment fills the format argument of the localized message, so the discount
        // shows bold and in the primary color once Html.fromHtml parses it.
        val message = ApplicationLevel.getInstance().getLocalizedFormat(R.string.auto_applied_promocode_success_message, "auto_applied_promocode_success_message", discountHtmlText)
        binding.subtitleText.text = Html.fromHtml(message)
        // A TextView only runs marquee scrolling while it is selected.
        binding.subtitleText.isSelected = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // requestFeature has to be called before the dialog's content is set, which happens after
        // onCreateDialog returns.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.window?.attributes?.gravity = Gravity.CENTER
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_code_applied, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // Width, height and background are applied again once the dialog is started, so the
            // full-width, transparent window holds after its content has been attached.
            dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindButtonLabels()
        sessionUtility = SessionUtility.getInstance(requireActivity())
        initListeners()
        // If the argument is missing, the subtitle is left as the layout defines it.
        val appliedPromoCode = arguments?.getParcelable<AppliedPromoCode>("PROMO_CODE")
        appliedPromoCode?.let { showPromoMessage(it) }
    }
}
