/*
 * Lists the promo codes that can be applied to an order. Each row shows how much it saves, an HTML
 * description of the discount and its cap, and an Apply button. The savings are the order amount
 * minus the item's discounted amount. The code matching promoCode is marked as recommended, but
 * only when more than one code is listed. Apply sends the code back to the hosting activity, which
 * must be an OrderDetailsActivity or a BillingDetailsActivity.
 */
package app.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.bindings.PromoCodeItemBinding
import app.common.AppFlags
import app.common.PriceFormatter
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.BillingDetailsActivity
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.models.ApplicablePromoCodesItem
import com.spbmacademy.courses.R

class PromoCodeAdapter constructor(private val activity: Activity, private val currencySymbol: String, private val promoCode: String?, private val amount: Double, private val items: ArrayList<ApplicablePromoCodesItem>) : RecyclerView.Adapter<PromoCodeAdapter.PromoCodeViewHolder>() {

    private val logTag = "PromoCodeAdapter"

    private val app: ApplicationLevel = ApplicationLevel.getInstance()

    class PromoCodeViewHolder(val binding: PromoCodeItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onBindViewHolder(holder: PromoCodeViewHolder, position: Int) {

        // Fixed labels are set again on every bind, so the texts always come from the current
        // localization.
        bindLabels(holder)

        val item = items[position]

        holder.binding.txtCode.text = item.code
        // For example, an amount of 500 with a discountedAmount of 450 shows "Save" plus the
        // symbol and the formatted 50. A null discountedAmount counts as 0, so the savings equal
        // the whole amount.
        holder.binding.txtSave.text =
                    (app.getLocalizedString(
                            R.string.save,
                            "save"
                    )  + " " + currencySymbol + PriceFormatter.formatPrice(amount - (item.discountedAmount
                            ?: 0.0)))

        // The match is case-sensitive and a null promoCode never matches. A list with a single
        // code never shows the badge.
        if (item.code.equals(
                            promoCode,
                            ignoreCase = false
                    ) && items.size > 1
            ) {
                holder.binding.txtRecommended.visibility = View.VISIBLE
            } else {
                holder.binding.txtRecommended.visibility = View.GONE
            }

        // Builds localized HTML such as "Use <b>CODE</b> and get upto <b>10% off</b>. Max
        // discount: <b>$100</b>", with bold text around the code, the percentage and the cap.
        AppFlags.setHtmlText(
                    holder.binding.txtDescription,
                    app.getLocalizedString(
                            R.string.use,
                            "use"
                    )  + " <b>${item.code}</b> " + app.getLocalizedString(
                            R.string.and_get_upto, "and_get_upto") + " <b>${PriceFormatter.formatPrice(item.discountValue)}% " +
                            app.getLocalizedString(
                                    us.zoom.videomeetings.R.string.off,
                                    "off"
                            )  + "</b>. " + app.getLocalizedString(
                            R.string.max_discount, "max_discount") + ": <b>$currencySymbol${PriceFormatter.formatPrice(item.maxDiscountValue)}</b>"
                )

            holder.binding.btnApply.setOnClickListener {

                // Any host other than OrderDetailsActivity is cast to BillingDetailsActivity, and
                // the cast throws ClassCastException if the host is some other type.
                if (activity is OrderDetailsActivity) {
                    activity.applyPromoCode(item.code)
                } else {
                    val fragment = (activity as BillingDetailsActivity).getCouponApplier()
                    // If the coupon applier is null, tapping Apply does nothing.
                    fragment?.applyPromoCode(item.code)
                }
            }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PromoCodeViewHolder {
        val binding = PromoCodeItemBinding.inflate(LayoutInflater.from(activity), parent, false)
        return PromoCodeViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun bindLabels(holder: PromoCodeViewHolder) {
        holder.binding.txtRecommended.text = app.getLocalizedString(R.string.recommended, "recommended")
            holder.binding.btnApply.text = app.getLocalizedString(
                    R.string.apply,
                    "apply"
            )
    }
}
