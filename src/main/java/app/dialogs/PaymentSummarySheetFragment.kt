/*
 * Shows a bottom sheet that compares paying for an order directly through a named gateway with
 * paying through Google Play billing, and the amount saved by paying directly. newInstance puts
 * the amounts, gateway name, currency symbol and coin label in the arguments bundle and keeps the
 * listener on the instance. onViewCreated fills every label from those arguments first and only
 * then subscribes to SavingsViewModel. The view model's isGooglePlay value decides which option
 * looks selected. Its confirm event reports that choice to the listener, and its dismiss event and
 * a cancel close the sheet and finish an OrderDetailsActivity host.
 */
package app.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import app.bindings.SavingsSheetBinding
import app.common.Analytics2
import app.common.AppUtils
import app.common.PriceFormatter
import app.ui.menu.BooleanListener
import app.viewmodels.SavingsViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.OrderDetailsActivity
import com.spbmacademy.courses.R

class PaymentSummarySheetFragment : BottomSheetDialogFragment() {
    companion object {
        fun newInstance(
            totalPayableAmount: Double,
            googleBillingAmount: Double,
            paymentGateway: String,
            currencySymbol: String,
            digitalCoin : String,
            listener: BooleanListener?
        ): PaymentSummarySheetFragment {
            val f = PaymentSummarySheetFragment()
            val args = Bundle()
            args.putDouble(TOTAL_PAYABLE_AMOUNT, totalPayableAmount)
            args.putDouble(TOTAL_PAYABLE_GOOGLE_BILLING_AMOUNT, googleBillingAmount)
            args.putString(PAYMENT_GATEWAY, paymentGateway)
            args.putString(CURRENCY_SYMBOL, currencySymbol)
            args.putString(DIGITAL_COIN, digitalCoin)
            f.arguments = args
            // The listener lives only on the instance and not in the bundle, so a fragment the
            // system recreates has no listener, and the safe call in the confirm observer then
            // skips the callback.
            f.listener = listener
            return f
        }

        /**
         * Bundle keys for the values that newInstance writes and populateArguments reads back.
         */
        private const val TOTAL_PAYABLE_AMOUNT = "TOTAL_PAYABLE_AMOUNT"
        private const val TOTAL_PAYABLE_GOOGLE_BILLING_AMOUNT = "TOTAL_PAYABLE_GOOGLE_BILLING_AMOUNT"
        private const val PAYMENT_GATEWAY = "PAYMENT_GATEWAY"
        private const val CURRENCY_SYMBOL = "CURRENCY_SYMBOL"
        private const val DIGITAL_COIN = "DIGITAL_COIN"
    }

    private lateinit var binding: SavingsSheetBinding
    private lateinit var viewModel: SavingsViewModel
    /**
     * Set in populateArguments as the Google Play amount minus the direct amount; the isGooglePlay
     * observer reads it again to build the percentage label.
     */
    private var savingsAmount = 0.0
    private var googleBillingAmount = 0.0

    private var listener: BooleanListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the app's bottom sheet theme; setStyle only takes effect when called before the
        // dialog is created, which is why it runs in onCreate.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog)
    }

    /**
     * Returns the first value as a percentage of the second, rounded by AppUtils.roundOff and then
     * formatted; for example, 20.0 and 120.0 give 16.666… before rounding.
     */
    private fun calculateSavingPercent(currencySymbol: Double, price: Double): String {
        return PriceFormatter.formatPrice(AppUtils.roundOff(currencySymbol / price * 100))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState)
        // Peek the sheet at the height of its content once it is shown
        dialog.setOnShowListener { dialog1 ->
            val d = dialog1 as BottomSheetDialog
            // design_bottom_sheet is the Material container that BottomSheetDialog wraps the
            // fragment's view in, and BottomSheetBehavior is attached to it.
            val bottomSheet = d.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            val behavior = BottomSheetBehavior.from(bottomSheet)
            // binding is assigned in onCreateView before the dialog is shown, and the content has
            // been laid out by then, so its measured height is known; the sheet therefore opens
            // fully instead of at the default peek height.
            behavior.peekHeight = binding.layoutContent.height
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = SavingsSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to this fragment, so its state survives configuration changes
        // but is not shared with the host activity.
        viewModel = ViewModelProvider(this)[SavingsViewModel::class.java]
        binding.viewModel = viewModel
        // Labels are filled before observers are added because the isGooglePlay observer reads
        // savingsAmount and googleBillingAmount, which populateArguments sets.
        populateArguments()
        observeViewModel()
    }

    private fun finishOrderDetailsActivity() {
        val activity = activity
        // Finishing applies only when the host is an OrderDetailsActivity; any other host keeps
        // running after the sheet closes.
        if (activity is OrderDetailsActivity) activity.finish()
    }

    private fun observeViewModel() {
        // Cancelling, by back press or an outside tap, closes the order screen in the same way as
        // the dismiss event.
        dialog?.setOnCancelListener { finishOrderDetailsActivity() }
        viewModel.dismissEvent.observe(viewLifecycleOwner) { aBoolean: Boolean ->
            if (aBoolean) {
                dialog?.dismiss()
                finishOrderDetailsActivity()
            }
        }
        // Each emission restyles both options at once: the selected one gets the blue rounded
        // background and a checked radio button, the other gets grey.
        viewModel.isGooglePlay.observe(viewLifecycleOwner) { aBoolean: Boolean ->
            var color = 0
            if (aBoolean) {
                binding.rbGooglePlay.isChecked = true
                binding.layoutGooglePlay.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.bg_rounded_corner_blue)
                binding.rbDirectPay.isChecked = false
                binding.layoutDirectPay.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.bg_rounded_corner_grey)
                binding.tvSavingPercent.text = resources.getString(R.string.no_additional_saving)
                binding.tvSavingPercent.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorNeutral50
                    )
                )
                // The id stored here is a colour resource, which ContextCompat.getDrawable turns
                // into a solid colour drawable for the saving badge.
                color = R.color.colorNeutral95
            } else {
                binding.rbGooglePlay.isChecked = false
                binding.layoutGooglePlay.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.bg_rounded_corner_grey)
                binding.rbDirectPay.isChecked = true
                binding.layoutDirectPay.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.bg_rounded_corner_blue)
                // In the direct-pay case the badge shows the saving as a percentage of the Google
                // Play amount; for example, 120 with a direct price of 100 gives a saving of 20,
                // about 16.67%.
                binding.tvSavingPercent.text = ApplicationLevel.getInstance().getLocalizedFormat(
                    R.string.save_percentage,
                    "save_percentage",
                    calculateSavingPercent(savingsAmount, googleBillingAmount) + "%"
                )
                binding.tvSavingPercent.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorCheckGreen
                    )
                )
                color = R.color.colorCheckGreen50
            }
            binding.tvSavingPercent.background = ContextCompat.getDrawable(requireContext(), color)
        }
        viewModel.confirmEvent.observe(viewLifecycleOwner) { aBoolean: Boolean ->
            if (aBoolean) {
                // The value passed is true when Google Play billing was chosen and false for
                // direct payment; the sheet is closed after the listener is told.
                listener?.onStateChanged(viewModel.isGooglePlay.value!!)
                dialog?.dismiss()
            }
        }
    }

    private fun populateArguments() {
        val level = ApplicationLevel.getInstance()
        val currencySymbol = arguments?.getString(CURRENCY_SYMBOL)
        val totalPayableAmount = arguments?.getDouble(TOTAL_PAYABLE_AMOUNT)
        googleBillingAmount = arguments?.getDouble(TOTAL_PAYABLE_GOOGLE_BILLING_AMOUNT) ?: 0.0
        // Missing amounts count as 0.0; for example, a Google Play amount of 120.0 and a direct
        // amount of 100.0 give a saving of 20.0, shown after the currency symbol.
        savingsAmount = googleBillingAmount - (totalPayableAmount ?: 0.0)
        binding.tvSaveAmount.text = level.getLocalizedFormat(
            R.string.save_amount,
            "save_amount",
            currencySymbol + PriceFormatter.formatPrice(
                AppUtils.roundOff(
                    savingsAmount
                )
            )
        )
        // The gateway name comes straight from the arguments and may be null when newInstance was
        // not used.
        binding.tvPayDirectly.text = level.getLocalizedFormat(
            R.string.pay_directly_via,
            "pay_directly",
            arguments?.getString(PAYMENT_GATEWAY)
        )
        // Both payable-amount labels use the same string resource, one with the direct total and
        // one with the Google Play total, so their layout matches.
        binding.tvDirectAmount.text = level.getLocalizedFormat(
            R.string.payable_amount,
            "payable_amount",
            currencySymbol,
            PriceFormatter.formatPrice(AppUtils.roundOff(totalPayableAmount ?: 0.0))
        )
        binding.tvGooglePlayAmount.text = level.getLocalizedFormat(
            R.string.payable_amount,
            "payable_amount",
            currencySymbol,
            PriceFormatter.formatPrice(AppUtils.roundOff(googleBillingAmount))
        )
        binding.tvPayViaGooglePlay.text = level.getLocalizedString(R.string.pay_via_google_play, "google_billing_pay")
        // The coin label passed to newInstance is inserted into the promo code message for the
        // direct-pay option.
        binding.tvPromoCodeMsg.text = level.getLocalizedFormat(
            R.string.default_payment_msg1,
            "promocode_applicable",
            arguments?.getString(DIGITAL_COIN)
        )
        binding.tvDirectSupportedMethod.text = level.getLocalizedString(
            R.string.play_with_supported_method,
            "supported_method"
        )
        binding.tvPlayPointsMsg.text = level.getLocalizedString(
            R.string.billing_payment_msg1,
            "earn_play_points"
        )

        binding.tvGooglePlaySupportedMethod.text = level.getLocalizedString(
            R.string.play_with_supported_method,
            "supported_method"
        )
        binding.btnProceed.text = level.getLocalizedString(
            R.string.proceed_to_payment,
            "proceed_to_payment"
        )

    }
}
