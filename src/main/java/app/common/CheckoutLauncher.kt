package app.common

import android.app.Activity
import android.content.Intent
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.entities.MembershipModel
import com.galridex.reader.entities.ShoppingCartOrderEntity
import com.galridex.reader.entities.Subscription
import com.google.gson.Gson

/**
 * Opens checkout for a membership plan: the order screen (OrderDetailsActivity) with the membership
 * as its item at the plan's price, the membership id, the chosen plan, the gateway and the currency.
 */
object CheckoutLauncher {

    fun launch(activity: Activity, session: SessionUtility, subscription: Subscription?, membership: MembershipModel,
               source: String?) {
        val price = subscription?.subscriptionDiscountedAmount ?: subscription?.subscriptionAmount ?: 0.0
        val item = ShoppingCartOrderEntity().apply {
            itemId = membership.id
            itemName = membership.title
            title = membership.title
            itemType = "membership"
            courseType = "membership"
            subTotal = price.toString()
            mrp = (subscription?.subscriptionAmount ?: price).toString()
            itemJsonObject = Gson().toJsonTree(membership).asJsonObject.apply { addProperty("price", price) }.toString()
        }
        val intent = Intent(activity, OrderDetailsActivity::class.java)
            .putExtra("ITEM", item)
            .putExtra(BundleKeys.INSTANCE.membershipId, membership.id)
            .putExtra(BundleKeys.INSTANCE.subscriptionDetails, subscription)
            .putExtra("PAYMENT_GATEWAY", session.paymentGateway)
            .putExtra("currency_code", membership.currency ?: session.currencyCode)
            .putExtra("CURRENCY_SYMBOL", AppUtils.currencySymbol(membership.currency ?: session.currencyCode))
        activity.startActivity(intent)
    }
}
