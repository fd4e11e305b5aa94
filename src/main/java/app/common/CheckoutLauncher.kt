package app.common

import android.app.Activity
import android.content.Intent
import com.galridex.reader.entities.MembershipModel
import com.galridex.reader.entities.Subscription

/**
 * Opens checkout for a membership plan: the order screen (OrderDetailsActivity) with the
 * membership id, the chosen plan, the gateway and the currency, the extras it reads.
 */
object CheckoutLauncher {
    const val CHECKOUT_SCREEN = "com.galridex.reader.activity.OrderDetailsActivity"

    fun launch(activity: Activity, session: SessionUtility, subscription: Subscription?, membership: MembershipModel,
               source: String?) {
        val intent = Intent().setClassName(activity, CHECKOUT_SCREEN)
            .putExtra(BundleKeys.INSTANCE.membershipId, membership.id)
            .putExtra(BundleKeys.INSTANCE.subscriptionDetails, subscription)
            .putExtra("PAYMENT_GATEWAY", session.paymentGateway)
            .putExtra("currency_code", membership.currency ?: session.currencyCode)
            .putExtra("CURRENCY_SYMBOL", AppUtils.currencySymbol(membership.currency ?: session.currencyCode))
        activity.startActivity(intent)
    }
}
