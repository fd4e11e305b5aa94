/*
 * Shows a list of pricing plans as cards, one per product variant, where the user picks one by
 * tapping. Each card is filled from the variant's first validity variant, and its plan type (free,
 * instalment, recurring, one-time or any other value) decides the price text and which extra
 * labels are shown. The selection is kept only in the isSelected flags of the shared dataList.
 * Construction marks the first variant, and a tap clears every flag, sets the tapped one and
 * redraws the whole list, so the caller can read the choice back from the same list.
 */
package app.adapters

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.entities.ProductVariantOld
import com.galridex.reader.entities.ValidityVariantOld
import com.spbmacademy.courses.R
import app.common.SessionUtility

/**
 * currencySymbol is put directly in front of each amount with no space, so "$" and 49 give "$49".
 */
class PricingPlanAdapter constructor(private val context: Context, val dataList: ArrayList<ProductVariantOld>, private val currencySymbol: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val app = ApplicationLevel.getInstance()
    private val prefs = SessionUtility.getInstance(context)

    /**
     * Resolved once at construction and reused as the small second line of every price shown
     * without tax.
     */
    private val excludingTaxesText = app.getLocalizedString(R.string.excluding_taxes, "excluding_taxes")

    init {
        // The guard keeps an empty list from throwing. The flag is written on the caller's own
        // objects, so the default choice is visible outside the adapter.
        if (dataList.size > 0) {
            dataList[0].isSelected = true
        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val viewHolder = holder as PricingPlanViewHolder

        val model: ProductVariantOld = dataList[position]

        // Only the first validity variant drives the card, so every variant must have at least one
        // or indexing throws.
        val model1: ValidityVariantOld = model.validityVariants[0]

        viewHolder.planName.text = model.productType
        viewHolder.planSubText.text = model1.label

        // Each branch sets the visibility of every optional label it uses because holders are
        // recycled. A label left visible by an earlier binding would otherwise stay on screen.
        if (model1.pricingPlanType == "FREE") {
            viewHolder.planDetails.text = app.getLocalizedString(
                    R.string.free,
                    "free"
            )
            viewHolder.setupFeeLabel.visibility = View.GONE
            viewHolder.freeTrialLabel.visibility = View.GONE
            viewHolder.totalAmount.visibility = View.GONE

        } else if (model1.pricingPlanType == "INSTALMENT") {
            viewHolder.totalAmount.visibility = View.VISIBLE


            // Any recurPeriod other than "monthly" or "weekly" gives an empty suffix, so only the
            // count is shown.
            val period = when (model1.recurPeriod) {
                "monthly" -> " months"
                "weekly" -> " weeks"
                else -> ""
            }

            // For example, 6 payments with "monthly" give " x 6 months".
            val instalmentDetails = " x ${model1.totalPayments}$period"

            // When the "coursesV2" preference is on, the productType heading is replaced with a
            // localized instalment label.
            if (prefs.getBoolean("coursesV2", false)) {
                viewHolder.planName.text = app.getLocalizedString(
                        R.string.pay_in_instalments,
                        "pay_in_instalments"
                )
            }



            viewHolder.setupFeeLabel.visibility = View.GONE
            viewHolder.freeTrialLabel.visibility = View.GONE

            val totalPrice = model1.priceWithoutTax

            // With a tax-exclusive price the text is HTML with a small "excluding taxes" line
            // under it. Without one it is the plain price, for example "$20 x 6 months".
            if (totalPrice != null) {
                viewHolder.planDetails.text =
                        Html.fromHtml("$currencySymbol$totalPrice $instalmentDetails<br/> <small>$excludingTaxesText</small>")
            } else {
                viewHolder.planDetails.text = "$currencySymbol${model1.price}$instalmentDetails"
            }

            // The instalment price is per payment, and this line shows the full amount from
            // oneTimePrice.
            viewHolder.totalAmount.text = "${app.getLocalizedString(
                    R.string.total,
                    "total"
            )}: $currencySymbol${model1.oneTimePrice}"
        } else if (model1.pricingPlanType == "RECURRING") {

            viewHolder.totalAmount.visibility = View.GONE
            var priceWithoutTax = model1.priceWithoutTax

            if (priceWithoutTax != null) {
                // The case-sensitive replace turns a label like "Every month" into "/ month", so a
                // price of 10 reads "$10/ month".
                viewHolder.planDetails.text = Html.fromHtml(
                        "$currencySymbol$priceWithoutTax${model1.label.replace(
                                "Every",
                                "/",
                                false
                        )}<br/> <small>$excludingTaxesText</small>"
                )
            } else {
                viewHolder.planDetails.text =
                        "$currencySymbol${model1.price}${model1.label.replace("Every", "/")}"
            }

            // trialDays is formatted into the localized free-trial text, and the label is hidden
            // when there is no trial.
            if (model1.isFreeTrial) {
                viewHolder.freeTrialLabel.text = app.getLocalizedFormat(
                        R.string.free_trial,
                        "free_trial",
                        model1.trialDays
                )
                viewHolder.freeTrialLabel.visibility = View.VISIBLE
            } else {
                viewHolder.freeTrialLabel.visibility = View.GONE
            }

            // setupFee is compared as a string, so only the exact text "0" hides the label. Any
            // other value is shown with the currency symbol.
            if (model1.setupFee != "0") {
                viewHolder.setupFeeLabel.text = app.getLocalizedFormat(
                        R.string.set_up_fee,
                        "set_up_fee",
                        currencySymbol,
                        model1.setupFee
                )
                viewHolder.setupFeeLabel.visibility = View.VISIBLE
            } else {
                viewHolder.setupFeeLabel.visibility = View.GONE
            }
        } else if (model1.pricingPlanType == "ONE_TIME") {
            viewHolder.totalAmount.visibility = View.GONE
            viewHolder.setupFeeLabel.visibility = View.GONE
            viewHolder.freeTrialLabel.visibility = View.GONE

            if (prefs.getBoolean("coursesV2", false)) {
                viewHolder.planName.text = app.getLocalizedString(
                        R.string.one_time_payment,
                        "one_time_payment"
                )
            }

            val totalPrice = model1.priceWithoutTax
            if (totalPrice == null)
                viewHolder.planDetails.text = "$currencySymbol${model1.price}"
            else
                viewHolder.planDetails.text = Html.fromHtml("$currencySymbol${totalPrice}<br/> <small>$excludingTaxesText</small>")

        } else {
            viewHolder.totalAmount.visibility = View.GONE
            viewHolder.setupFeeLabel.visibility = View.GONE
            viewHolder.freeTrialLabel.visibility = View.GONE

            val price = model1.priceWithoutTax

            if (price == null)
                viewHolder.planDetails.text = "$currencySymbol${model1.price}"
            else
                viewHolder.planDetails.text = Html.fromHtml("$currencySymbol${price}<br/> <small>$excludingTaxesText</small>")
        }

        // Both the stroke colour and the radio state are set in each case so that a recycled card
        // does not keep an old highlight.
        if (model.isSelected) {
            viewHolder.card.strokeColor = ContextCompat.getColor(context, us.zoom.videomeetings.R.color.colorPrimary)
            viewHolder.radioButton.isChecked = true
        } else {
            viewHolder.card.strokeColor = ContextCompat.getColor(context, R.color.dark_grey)
            viewHolder.radioButton.isChecked = false
        }

        // Every flag is cleared before the tapped one is set, and the full redraw removes the
        // highlight from the card that was selected before. position is the one captured when the
        // card was bound.
        viewHolder.itemView.setOnClickListener {
            for (m: ProductVariantOld in dataList) {
                m.isSelected = false
            }
            dataList[position].isSelected = true

            notifyDataSetChanged()
        }

        // The radio button gets the same handler, so tapping the button itself also changes the
        // selection.
        viewHolder.radioButton.setOnClickListener {
            for (m: ProductVariantOld in dataList) {
                m.isSelected = false
            }
            dataList[position].isSelected = true

            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view is inflated against the parent for layout params but not attached, because
        // RecyclerView attaches it itself.
        val binding = LayoutInflater.from(parent.context).inflate(
                R.layout.pricing_plan_item_new,
                parent,
                false
        )

        return PricingPlanViewHolder(binding)
    }

    /**
     * Each view is looked up once per holder and reused on every bind.
     */
    inner class PricingPlanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val container: LinearLayoutCompat = itemView.findViewById(R.id.parent_container)
        val card: MaterialCardView = itemView.findViewById(R.id.card_main)
        val planName: AppCompatTextView = itemView.findViewById(R.id.plan_name_textview)
        val planSubText: AppCompatTextView = itemView.findViewById(R.id.plan_sub_text_textview)
        val planDetails: AppCompatTextView = itemView.findViewById(R.id.plan_details_textview)
        val totalAmount: AppCompatTextView = itemView.findViewById(R.id.plan_total_amount)
        val freeTrialLabel: AppCompatTextView = itemView.findViewById(R.id.free_trial_label)
        val setupFeeLabel: AppCompatTextView = itemView.findViewById(R.id.setup_fee_label)
        val radioButton: AppCompatRadioButton = itemView.findViewById(R.id.pricing_plan_radio_button)
    }
}
