/*
 * Shows a bottom sheet of membership plans and starts checkout for the plan the user taps. create
 * stores a source tag and an optional preferred period in the fragment arguments, onViewCreated
 * starts an asynchronous membership fetch, and bindMembership fills up to three plan cards
 * (yearly, quarterly, monthly) from the result before swapping the loading view for the content.
 * Each card's click handler checks the payment gateway, logs the selection with the number of
 * enabled plans, launches checkout and dismisses the sheet. Gateway, currency and gateway
 * permission come from app preferences read once when the fragment is constructed.
 */
package app.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.adapters.BenefitsAdapter
import app.bindings.MembershipBinding
import app.common.Analytics2
import app.common.AppUtils
import app.common.BundleKeys.INSTANCE as BundleKeys
import app.common.CategoryDataLoader
import app.common.CheckoutLauncher
import app.common.ImageLoader
import app.common.PriceFormatter
import app.errors.ApiError
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.entities.MembershipModel
import com.galridex.reader.entities.Subscription
import com.spbmacademy.courses.R

/**
 * The dialog style is applied in onCreate, the peek height once the dialog is shown, and content
 * only after the network callback, so binding is used from onViewCreated onward.
 */
class MembershipPlanSheet : BottomSheetDialogFragment() {

    private lateinit var binding: MembershipBinding
    /**
     * A getter, not a stored value, so it reads application on every access; the property
     * initializers at the bottom of the class depend on application already being set when they
     * run.
     */
    private val sessionUtility  get() = application.preferences

    private val application =  ApplicationLevel.getInstance()

    companion object {
        // Both values go into the arguments Bundle so they survive fragment recreation; a null
        // recurPeriod means no plan is pre-highlighted and the recommended badge is used instead.
        fun create(source: String?, recurPeriod: String? = null): MembershipPlanSheet {
            val fragment = MembershipPlanSheet()
            val args = Bundle().apply {
                putString(BundleKeys.source, source)
                putString(BundleKeys.recurPeriod, recurPeriod)
                Log.d("dsadasdasd", "setDefaultPlan: $recurPeriod")
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before the dialog is created in onCreateDialog for the custom theme to
        // take effect.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState)
        // The peek height depends on the inflated sheet, so it is set in the show listener rather
        // than here.
        bottomSheetDialog.setOnShowListener { setupBottomSheet(it) }
        return bottomSheetDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = MembershipBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getLocalizedString takes both a resource id and a key string; every label in this class
        // is fetched the same way.
        binding.chooseHeading.text = application.getLocalizedString(R.string.choose_a_membership_plan, "choose_a_membership_plan")

        binding.closeButton.setOnClickListener { onCloseClicked(it) }

        // Content stays hidden behind loadingView until bindMembership finishes.
        loadMembership()
    }

    /**
     * Loads membership data and shows it.
     */
    private fun loadMembership() {
        CategoryDataLoader.fetchMembership(object : CategoryDataLoader.MembershipCallback {
            override fun onSuccess(membershipModel: MembershipModel) {
                // The fetch is asynchronous, so the sheet may already be dismissed or detached;
                // binding and requireContext are only used when it is still added.
                if (!isAdded) return
                bindMembership(membershipModel)
            }

            override fun onError(error: ApiError?) {
                // On a failed fetch the sheet shows the error message and closes; it never stays
                // open without content.
                PriceFormatter.showToast(error?.message)
                dismissAllowingStateLoss()
            }
        })

    }

    /**
     * Requires the dialog to be a BottomSheetDialog whose layout holds design_bottom_sheet;
     * otherwise either cast throws.
     */
    private fun setupBottomSheet(dialog: DialogInterface) {
        val bottomSheetDialog = dialog as BottomSheetDialog
        val bottomSheet =
            bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
        val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet)
        binding.peekView.let {
            // The collapsed sheet shows exactly the peekView's height as measured when the dialog
            // is shown.
            val height = binding.peekView.height
            behavior.peekHeight = height
        }
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    /**
     * Returns true, after showing a toast, only when the preferences disallow this gateway and the
     * gateway string contains the literal case-sensitively; callers then abort the click.
     */
    private fun isCashfreeBlocked(paymentGateway: String): Boolean {
        if (!cashfreeAllowed && paymentGateway.contains("cashfree", false) ) {
            PriceFormatter.showToast(application.getLocalizedString(R.string.membership_not_allowed_cashfree, "membership_not_allowed_cashfree"))
            return true
        }
        return false
    }

    /**
     * Initialized in declaration order after application, so sessionUtility can resolve here;
     * moving these lines above application would read it before it is set. Later preference
     * changes are not seen by this instance.
     */
    private val paymentGateway = sessionUtility.paymentGateway
    private val currencyCode = sessionUtility.currencyCode
    private val cashfreeAllowed = sessionUtility.cashfreeAllowed


    /**
     * Shows the membership in a fixed order: highlight or recommended badge first, then header and
     * benefits, card visibility and click handlers, then prices, and finally the switch from
     * loading to content.
     */
    private fun bindMembership(membershipModel: MembershipModel) {

        styleSelectedPlan(membershipModel)
        binding.titleText.text = membershipModel.title
        ImageLoader.loadImage(binding.coverImage, membershipModel.coverImageUrl, R.drawable.membership_cover)
        val benefitsAdapter = BenefitsAdapter(
            requireContext(),
            membershipModel.benefits
        )
        binding.benefitsList.adapter = benefitsAdapter
        binding.benefitsList.minimumHeight = 0
        var plansCount = 0
        // Each lookup takes the first subscription whose period contains the word, so a period
        // such as "halfyearly" would also match "yearly".
        val yearlySubscription = membershipModel.subscriptions?.find { it.subscriptionRecurPeriod.contains("yearly") }
        val quarterlySubscription = membershipModel.subscriptions?.find { it.subscriptionRecurPeriod.contains("quarterly") }
        val monthlySubscription = membershipModel.subscriptions?.find { it.subscriptionRecurPeriod.contains("monthly") }


        // A card is hidden when its subscription is missing or disabled; plansCount ends between 0
        // and 3 and is sent with the analytics event. For example, enabled yearly and monthly with
        // no quarterly gives 2.
        if (yearlySubscription?.enabled == true) {
            plansCount++
        } else binding.annualCard.visibility = View.GONE
        if (quarterlySubscription?.enabled == true) {
            plansCount++
        } else binding.quarterlyCard.visibility = View.GONE
        if (monthlySubscription?.enabled == true) {
        plansCount++
        } else binding.monthlyCard.visibility = View.GONE
        // Read once here and captured by all three click handlers, as is plansCount, whose final
        // value is set before any click can occur.
        val source = arguments?.getString(BundleKeys.source)
        // A handler only runs from a visible card, so its subscription is non-null and enabled.
        binding.monthlyCard.setOnClickListener {
            handleMonthlyPlanClick(
                membershipModel,
                this,
                plansCount,
                source,
                monthlySubscription,
                it
            )
        }
        binding.annualCard.setOnClickListener {
            handleAnnualPlanClick(
                membershipModel,
                this,
                plansCount,
                source,
                yearlySubscription,
                it
            )
        }
        binding.quarterlyCard.setOnClickListener {
            handleQuarterPlanClick(
                membershipModel,
                this,
                plansCount,
                source,
                quarterlySubscription,
                it
            )
        }
        val currency = membershipModel.currency
        // Falls back to the INR symbol when the model has no currency.
        val currencySymbol = AppUtils.currencySymbol(currency?: "INR")

        // Runs over every subscription, disabled ones included; their text lands on hidden cards.
        // The when checks monthly, then yearly, then quarterly, so a period matching several words
        // fills only the first matching card.
        membershipModel.subscriptions?.forEach {
            when {
                it.subscriptionRecurPeriod.contains("monthly") -> {
                    // The monthly price is printed as the raw amount, without PriceFormatter.
                    binding.monthlyPrice.text = "$currencySymbol${it.subscriptionAmount}"

                    // A discount shows the badge and discounted price and strikes through the
                    // regular price; with no or zero discount those views keep their layout
                    // visibility.
                    if ((it.subscriptionDiscount ?: 0.0) > 0) {
                        binding.monthlyDiscountBadge.visibility = View.VISIBLE
                        binding.monthlyDiscountedPrice.visibility = View.VISIBLE
                        // toInt truncates, so a 12.7 discount reads as 12 followed by the
                        // localized suffix.
                        binding.monthlyDiscountBadge.text = "${it.subscriptionDiscount?.toInt()}${application.getLocalizedString(R.string.per_discount, "per_discount")}"
                        // OR-ing the flag keeps the existing paint flags and adds the
                        // strike-through.
                        binding.monthlyPrice.paintFlags =
                            binding.monthlyPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                        binding.monthlyDiscountedPrice.text = "$currencySymbol${it.subscriptionDiscountedAmount} "
                    }


                    binding.monthlyTitle.text = application.getLocalizedString(R.string.monthly, "monthly")

                    binding.monthlyPerMonth.text = application.getLocalizedString(R.string.slash_month, "slash_month")

                    binding.monthlyBilled.text = application.getLocalizedString(R.string.recurring_monthly_billing, "recurring_monthly_billing")
                }

                it.subscriptionRecurPeriod.contains("yearly") -> {
                    // The yearly card shows a per-month figure: an amount of 1200 becomes 1200 /
                    // 12 = 100 before formatting, and a null amount shows 0.
                    binding.annualPrice.text =
                        "$currencySymbol${PriceFormatter.formatPrice(((it.subscriptionAmount?: 0.0) / 12))}"
                    if ((it.subscriptionDiscount ?: 0.0) > 0) {
                        binding.annualDiscountBadge.visibility = View.VISIBLE
                        binding.annualDiscountedPrice.visibility = View.VISIBLE
                        binding.annualDiscountBadge.text = "${it.subscriptionDiscount?.toInt()}${application.getLocalizedString(R.string.per_discount, "per_discount")}"
                        binding.annualPrice.paintFlags =
                            binding.annualPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                        // The discounted yearly price is also divided by 12, e.g. 960 becomes 80
                        // per month.
                        binding.annualDiscountedPrice.text = "$currencySymbol${
                            PriceFormatter.formatPrice(((it.subscriptionDiscountedAmount ?: 0.0) / 12))
                        } "
                    }
                    binding.annualTitle.text = application.getLocalizedString(R.string.yearly, "yearly")
                    binding.annualPerMonth.text = application.getLocalizedString(R.string.slash_month, "slash_month")
                    // The billed line shows the full period total: the discounted amount when it
                    // is above zero, else the regular amount.
                    if ((it.subscriptionDiscountedAmount ?: 0.0) > 0) {
                        binding.annualBilled.text =
                            application.getLocalizedString(
                                R.string.billed_yearly,
                                "billed_yearly"
                            ) + "$currencySymbol${it.subscriptionDiscountedAmount}"
                    } else {
                        binding.annualBilled.text =
                            application.getLocalizedString(
                                R.string.billed_yearly,
                                "billed_yearly"
                            ) + "$currencySymbol${it.subscriptionAmount}"
                    }
                }

                it.subscriptionRecurPeriod.contains("quarterly") -> {
                    // The quarterly card divides by 3, so 300 is shown as 100 per month; the
                    // billed line below follows the same discounted-or-regular rule as yearly.
                    binding.quarterlyPrice.text =
                        "$currencySymbol${PriceFormatter.formatPrice((it.subscriptionAmount ?: 0.0) / 3)}"
                    if ((it.subscriptionDiscount ?: 0.0) > 0) {
                        binding.quarterlyDiscountBadge.visibility = View.VISIBLE
                        binding.quarterlyDiscountedPrice.visibility = View.VISIBLE
                        binding.quarterlyDiscountBadge.text = "${it.subscriptionDiscount?.toInt()}${application.getLocalizedString(R.string.per_discount, "per_discount")}"
                        binding.quarterlyPrice.paintFlags =
                            binding.quarterlyPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                        binding.quarterlyDiscountedPrice.text = "$currencySymbol${
                            PriceFormatter.formatPrice(((it.subscriptionDiscountedAmount ?: 0.0) / 3))
                        } "
                    }
                    binding.quarterlyTitle.text = application.getLocalizedString(R.string.quarterly, "quarterly")
                    binding.quarterlyPerMonth.text = application.getLocalizedString(R.string.slash_month, "slash_month")
                    if ((it.subscriptionDiscountedAmount ?: 0.0) > 0) {
                        binding.quarterlyBilled.text =
                            application.getLocalizedString(
                                R.string.billed_every_3_months,
                                "billed_every_3_months"
                            ) + "$currencySymbol${it.subscriptionDiscountedAmount}"
                    } else {
                        binding.quarterlyBilled.text =
                            application.getLocalizedString(
                                R.string.billed_every_3_months,
                                "billed_every_3_months"
                            ) + "$currencySymbol${it.subscriptionAmount}"
                    }
                }
            }
        }
        // Content becomes visible only after every card has been filled, so partial prices are
        // never shown.
        binding.loadingView.visibility = View.GONE
        binding.contentView.visibility = View.VISIBLE
    }

    /**
     * The gateway check applies only when memV1 is false; a blocked gateway stops before analytics
     * and checkout, so nothing is logged for that tap.
     */
    private fun handleMonthlyPlanClick(membershipModel: MembershipModel, it1: MembershipPlanSheet, plansCount: Int, source: String?, subscription: Subscription?, it: View) {
        // Handle cashfree case
        if (!membershipModel.memV1 && it1.isCashfreeBlocked(paymentGateway)) return
        Analytics2.logPlanSelected("monthly", plansCount, ApplicationLevel.getInstance().preferences.organisationId, source, membershipModel.id)

        // Checkout is started from the host activity, then the sheet dismisses itself;
        // dismissAllowingStateLoss avoids an exception if state was already saved.
        CheckoutLauncher.launch(
            requireActivity(),
            sessionUtility,
            subscription,
            membershipModel,
            null,
        )
        dismissAllowingStateLoss()
    }

    /**
     * Same flow as the monthly handler; only the analytics label "annual" and the subscription
     * differ.
     */
    private fun handleAnnualPlanClick(membershipModel: MembershipModel, it1: MembershipPlanSheet, plansCount: Int, source: String?, subscription: Subscription?, it: View) {
        // Handle cashfree case
        if (!membershipModel.memV1 && it1.isCashfreeBlocked(paymentGateway)) return
        Analytics2.logPlanSelected("annual", plansCount, ApplicationLevel.getInstance().preferences.organisationId, source, membershipModel.id)

        CheckoutLauncher.launch(
            requireActivity(),
            sessionUtility,
            subscription,
            membershipModel,
            null,
        )
        dismissAllowingStateLoss()
    }

    /**
     * Same flow as the other handlers with the analytics label "quarter".
     */
    private fun handleQuarterPlanClick(membershipModel: MembershipModel, it1: MembershipPlanSheet, plansCount: Int, source: String?, subscription: Subscription?, it: View) {
        // Handle cashfree case
        if (!membershipModel.memV1 && it1.isCashfreeBlocked(paymentGateway)) return
        Analytics2.logPlanSelected("quarter", plansCount, ApplicationLevel.getInstance().preferences.organisationId, source, membershipModel.id)

        CheckoutLauncher.launch(
            requireActivity(),
            sessionUtility,
            subscription,
            membershipModel,
            null,
        )

        dismissAllowingStateLoss()
    }

    /**
     * With no preferred period in the arguments, only the recommended badge is shown; with one,
     * the matching card is highlighted and no recommended badge appears.
     */
    private fun styleSelectedPlan(membershipModel: MembershipModel) {
        val defaultPlan = arguments?.getString(BundleKeys.recurPeriod)
        if (defaultPlan.isNullOrEmpty()) {
            // recommendedPlan must equal "yearly", "monthly" or "quarterly" exactly; any other
            // value shows no badge, unlike the substring matching in bindMembership.
            if (!membershipModel.recommendedPlan.isNullOrEmpty()) {

                val recommended =
                    application.getLocalizedString(R.string.recommended, "recommended")

                when (membershipModel.recommendedPlan) {
                    "yearly" -> {
                        binding.annualRecommendedBadge.text = recommended
                        binding.annualRecommendedBadge.visibility = View.VISIBLE
                    }

                    "monthly" -> {
                        binding.monthlyRecommendedBadge.text = recommended
                        binding.monthlyRecommendedBadge.visibility = View.VISIBLE
                    }

                    "quarterly" -> {
                        binding.quarterlyRecommendedBadge.text = recommended
                        binding.quarterlyRecommendedBadge.visibility = View.VISIBLE
                    }
                }
            }
            return
        }

        // Assigned in every branch of the when below, so it is definitely set before the shared
        // color call at the end.
        val textView: TextView
        // Any value other than "yearly" or "monthly" falls to the quarterly branch, so an argument
        // like "weekly" highlights the quarterly card.
        when(defaultPlan) {
            "yearly" -> {
                // The highlighted card gets the primary color as both fill and stroke, and its
                // texts switch to light neutral colors to stay readable on it.
                binding.annualCard.setCardBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        us.zoom.videomeetings.R.color.colorPrimary,
                    )
                )
                binding.annualCard.setStrokeColor(
                    ContextCompat.getColor(
                        requireContext(),
                        us.zoom.videomeetings.R.color.colorPrimary,
                    )
                )
                binding.annualTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNeutral95))
                binding.annualDiscountBadge.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNeutral95))
                binding.annualDiscountedPrice.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNeutral99))
                binding.annualBilled.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNeutral90))
                binding.annualPerMonth.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNeutral99))
                textView = binding.annualPrice
            }
            "monthly" -> {
                binding.monthlyCard.setCardBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        us.zoom.videomeetings.R.color.colorPrimary,
                    )
                )
                binding.monthlyCard.setStrokeColor(
                    ContextCompat.getColor(
                        requireContext(),
                        us.zoom.videomeetings.R.color.colorPrimary,
                    )
                )
                binding.monthlyTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNeutral95))
                binding.monthlyDiscountBadge.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNeutral95))
                binding.monthlyDiscountedPrice.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNeutral99))
                binding.monthlyBilled.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNeutral90))
                binding.monthlyPerMonth.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNeutral99))
                textView = binding.monthlyPrice
            }
            else -> {
                binding.quarterlyCard.setCardBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        us.zoom.videomeetings.R.color.colorPrimary,
                    )
                )
                binding.quarterlyCard.setStrokeColor(
                    ContextCompat.getColor(
                        requireContext(),
                        us.zoom.videomeetings.R.color.colorPrimary,
                    )
                )
                binding.quarterlyTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNeutral95))
                binding.quarterlyDiscountBadge.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNeutral95))
                binding.quarterlyDiscountedPrice.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNeutral99))
                binding.quarterlyBilled.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNeutral90))
                binding.quarterlyPerMonth.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNeutral99))
                textView = binding.quarterlyPrice
            }
        }
        // The regular price of the highlighted card gets the same light color in all three
        // branches.
        textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNeutral99))
    }


}
