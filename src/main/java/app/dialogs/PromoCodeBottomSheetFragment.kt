/*
 * Shows a bottom sheet where the user either picks a promo code from a list or types one in.
 * newInstance stores the promo code model and the payable total as arguments. onViewCreated
 * localizes the texts and then either lists the applicable codes through PromoCodeAdapter, with
 * the best code moved to the top, or shows the empty state. A typed code is passed to the hosting
 * activity. showError and resetInput are public so that callers can switch the input between its
 * error and normal appearance.
 */
package app.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.BillingDetailsActivity
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.models.ApplicablePromoCodesItem
import com.galridex.reader.models.PromoCodeModel
import com.spbmacademy.courses.R
import app.adapters.PromoCodeAdapter
import app.bindings.PromoCodesBinding
import app.common.SessionUtility

class PromoCodeBottomSheetFragment : BottomSheetDialogFragment() {
    private lateinit var sessionUtility: SessionUtility
    private val tag = "PromoCodeBottomSheetFragment"
    /**
     * Public so that code outside the fragment can reach the views; it is only valid between
     * onCreateView and the destruction of the view.
     */
    lateinit var binding: PromoCodesBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout is inflated through DataBindingUtil, so PromoCodesBinding is the binding
        // generated for fragment_promo_codes.
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_promo_codes,
            container,
            false
        )
        return binding.root
    }
    private fun bindStrings(){
        val level = ApplicationLevel.getInstance()
        binding.btnApply.text = level.getLocalizedString(
                R.string.apply,
                "apply"
            )
        binding.tvAvailableOffers.text = level.getLocalizedString(R.string.available_offers, "available_offers")
        binding.etPromoCode.hint = level.getLocalizedString(R.string.enter_promo_code, "enter_promo_code")
        binding.tvNoPromoCodes.text = level.getLocalizedString(R.string.oops_nno_promo_codes_available, "oops_nno_promo_codes_available")
        binding.tvInvalidPromoCode.text = level.getLocalizedString(R.string.invalid_promo_code_try_again, "invalid_promo_code_try_again")

    }
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        bindStrings()
        sessionUtility = SessionUtility.getInstance(requireActivity())
        val promoCodeModel = arguments?.getParcelable<PromoCodeModel?>(RESPONSE_PROMO_CODE)
        // Uses the session's currency symbol and falls back to the resource default when the
        // stored one is empty.
        val currencySymbol = sessionUtility.currencySymbol.ifEmpty { resources.getString(R.string.currency_symbol) }
        // The list is shown only when the model exists and has at least one applicable code;
        // otherwise the empty-state layout replaces it.
        if (promoCodeModel != null && !promoCodeModel.applicablePromoCodes.isNullOrEmpty()) {
            binding.layoutPromoCodes.visibility = View.VISIBLE
            binding.layoutNoPromoCodes.visibility = View.GONE
            val promoCodeList: ArrayList<ApplicablePromoCodesItem> =
                promoCodeModel.applicablePromoCodes!! as ArrayList<ApplicablePromoCodesItem>
            // Move the best promo code to the top of the list
            val index = promoCodeList.indexOfFirst { item ->
                item.code.equals(promoCodeModel.bestPromoCode)
            }
            // indexOfFirst returns -1 when no code matches the best one, and 0 means it is already
            // first, so the list is reordered only for a match further down; for example, [A, B,
            // C] with best code C becomes [C, A, B].
            if (index> 0) {
                val item = promoCodeList.removeAt(index)
                promoCodeList.add(0, item)
            }
            // Bundle.getDouble gives 0.0 when the key is absent, so the non-null assertion only
            // concerns the arguments bundle itself.
            binding.rvPromoCodes.adapter = PromoCodeAdapter(
                requireActivity(),
                currencySymbol,
                promoCodeModel.bestPromoCode,
                arguments?.getDouble(TOTAL_PAYABLE_AMOUNT)!!,
                promoCodeList
            )
        } else {
            binding.layoutPromoCodes.visibility = View.GONE
            binding.layoutNoPromoCodes.visibility = View.VISIBLE
        }
        // The clear icon is visible only in the error state, so tapping it returns the input to
        // normal through resetInput.
        binding.ivClear.setOnClickListener { v: View? -> resetInput() }
        // An empty field does nothing. An OrderDetailsActivity host applies the code itself; any
        // other host is treated as a BillingDetailsActivity and is handed the code through its
        // billing promo listener, if it has one.
        binding.btnApply.setOnClickListener { v: View? ->
                if (binding.etPromoCode.text != null && binding.etPromoCode.text!!.isNotEmpty()) {
                    val activity = activity
                    if (activity is OrderDetailsActivity) activity.applyPromoCode(binding.etPromoCode.text.toString()) else (activity as BillingDetailsActivity).getBillingPromoListener()
                        ?.applyCoupon(binding.etPromoCode.text.toString())
                }
            }
    }

    /**
     * Undoes showError: it hides the error text and clear icon, shows the apply button again,
     * restores the card outline colour and empties the field.
     */
    fun resetInput() {
        binding.tvInvalidPromoCode.visibility = View.GONE
        binding.ivClear.visibility = View.GONE
        binding.btnApply.visibility = View.VISIBLE
        binding.cardPromoCode.strokeColor = ContextCompat.getColor(
            requireContext(),
            us.zoom.videomeetings.R.color.colorPrimary
        )
        binding.etPromoCode.setText("")
    }

    /**
     * Puts the input in its error state: the apply button is swapped for the clear icon and the
     * card outline turns to the error colour, while the typed text stays in the field.
     */
    fun showError() {
        binding.tvInvalidPromoCode.visibility = View.VISIBLE
        binding.ivClear.visibility = View.VISIBLE
        binding.btnApply.visibility = View.GONE
        binding.cardPromoCode.strokeColor = ContextCompat.getColor(
            requireContext(),
            R.color.colorError40
        )
    }

    companion object {
        private const val RESPONSE_PROMO_CODE = "RESPONSE_PROMO_CODE"
        private const val TOTAL_PAYABLE_AMOUNT = "TOTAL_PAYABLE_AMOUNT"

        fun newInstance(
            promoCodeModel: PromoCodeModel?,
            totalPayableAmount: Double
        ): PromoCodeBottomSheetFragment {
            val f = PromoCodeBottomSheetFragment()
            val args = Bundle()
            args.putParcelable(RESPONSE_PROMO_CODE, promoCodeModel)
            args.putDouble(TOTAL_PAYABLE_AMOUNT, totalPayableAmount)
            f.arguments = args
            return f
        }
    }
}
