package app.common

import android.app.Application
import com.galridex.applicationlevel.ApplicationLevel
import com.segment.analytics.Analytics
import org.json.JSONObject

/**
 * The app's analytics front: events go to Segment when the organisation configured a key for it
 * (ApplicationLevel then sets up the Segment singleton).
 */
object Analytics2 {

    private var application: Application? = null

    fun initialize(application: Application) {
        this.application = application
    }

    /** Sends what Segment has queued, e.g. once the user is known. */
    fun flush() {
        val app = application ?: return
        if (ApplicationLevel.getInstance().isSegmentEnabled) Analytics.with(app).flush()
    }

    // signup

    /** Forgets the previous user's identity before a new one logs in. */
    fun reset() {
        val app = application ?: return
        if (ApplicationLevel.getInstance().isSegmentEnabled) Analytics.with(app).reset()
    }

    /** Names the user who just signed up, how they did it, their referral code and marketing consent. */
    fun identify(method: String, referralCode: String, marketingConsent: Boolean) {
        val app = application ?: return
        if (!ApplicationLevel.getInstance().isSegmentEnabled) return
        val traits = com.segment.analytics.Traits().putValue("signupMethod", method).putValue("marketingConsent", marketingConsent)
        if (referralCode.isNotEmpty()) traits.putValue("referralCode", referralCode)
        Analytics.with(app).identify(ApplicationLevel.getInstance().userId, traits, null)
    }

    /** A sign-up form sent with a referral code (nothing when there is none). */
    fun trackReferral(referralCode: String, marketingConsent: Boolean?) {
        val app = application ?: return
        if (referralCode.isEmpty() || !ApplicationLevel.getInstance().isSegmentEnabled) return
        val properties = com.segment.analytics.Properties().putValue("referralCode", referralCode)
        if (marketingConsent != null) properties.putValue("marketingConsent", marketingConsent)
        Analytics.with(app).track("referral_code_entered", properties)
    }

    // store

    /** One event to Segment (when the organisation turned it on) with its properties. */
    fun track(event: String, properties: JSONObject) {
        val app = application ?: return
        if (!ApplicationLevel.getInstance().isSegmentEnabled) return
        val props = com.segment.analytics.Properties()
        for (key in properties.keys()) props.putValue(key, properties.get(key))
        Analytics.with(app).track(event, props)
    }

    fun logEvent(event: String, properties: JSONObject) = track(event, properties)

    fun logEvent(event: String) = track(event, JSONObject())

    /** Where a list of the store was shown: screen, title, personalised or curated, its place and orientation. */
    fun buildPayload(source: String, title: String?, isPersonalized: Boolean, position: Int?, orientation: String): JSONObject =
        JSONObject().put("source", source).put("title", title).put("isPersonalized", isPersonalized)
            .put(AnalyticsKeys.position, position).put("orientation", orientation)

    fun buildEventProperties(source: String, title: String?, isPersonalized: Boolean, position: Int, orientation: String) =
        buildPayload(source, title, isPersonalized, position, orientation)

    /** The 1-based place of a feed row among the rows shown, not counting the hidden ones above it. */
    fun buildItemParams(position: Int, hiddenPositions: HashMap<Int, Boolean>): Int =
        position + 1 - hiddenPositions.keys.count { it < position }

    fun trackSectionView(title: String?, isPersonalized: Boolean, position: Int, count: Int, source: String,
                         hiddenPositions: HashMap<Int, Boolean>) =
        track("view_all_clicked", buildPayload(source, title, isPersonalized, buildItemParams(position, hiddenPositions), "horizontal")
            .put(AnalyticsKeys.count, count))

    fun trackBack(screen: String) = track("back_clicked", JSONObject().put("source", screen))

    fun logCategoryClick(title: String?, isPersonalized: Boolean, position: Int, count: Int?, source: String) =
        track("category_tapped", buildPayload(source, title, isPersonalized, position + 1, "grid").put(AnalyticsKeys.count, count))

    fun logCategoryTapped(title: String, isPersonalized: Boolean, position: Int, count: Int?, source: String) =
        logCategoryClick(title, isPersonalized, position, count, source)

    fun trackMembershipDialogShown(source: String) = track("membership_dialog_shown", JSONObject().put("source", source))

    fun trackRenewClicked(source: String) = track("membership_renew_clicked", JSONObject().put("source", source))

    fun logPlanSelected(plan: String, plansCount: Int, orgId: String?, source: String?, membershipId: String?) =
        track("membership_plan_selected", JSONObject().put("plan", plan).put(AnalyticsKeys.count, plansCount)
            .put("orgId", orgId).put("source", source).put("membershipId", membershipId))

    object AnalyticsKeys {
        const val courseId = "courseId"
        const val hasVariants = "hasVariants"
        const val isPackage = "isPackage"
        const val packageId = "packageId"
        const val userId = "userId"
        const val price = "price"
        const val position = "position"
        const val count = "count"
        const val index = "index"
        fun courseIdKey() = courseId
        fun hasVariantsKey() = hasVariants
        fun isPackageKey() = isPackage
        fun packageIdKey() = packageId
        fun userIdKey() = userId
        fun priceKey() = price
        fun positionKey() = position
        fun bookIdKey() = courseId
        fun sourceKey() = "source"
        fun productVariantKey() = hasVariants
        fun orientationKey() = "orientation"
        fun categoryKey() = "category"
    }

    object AnalyticsProvider {
        const val courseCardTapped = "course_card_tapped"
        /** The tracker that receives the store's events (Segment). */
        fun getId() = "segment"
    }

    object AnalyticsEvents {
        fun eventName() = "store_item_tapped"
    }

    /** Items added to the cart: each product's id, name, category and price, in one currency. */
    fun trackProducts(products: Array<android.os.Bundle>, currency: String?, value: String, coupon: Any?, affiliation: Any?, provider: String) {
        val items = org.json.JSONArray()
        for (p in products) items.put(JSONObject().put("item_id", p.getString("item_id")).put("item_name", p.getString("item_name"))
            .put("item_category", p.getString("item_category")).put(AnalyticsKeys.price, p.getDouble("price")))
        track("products_added", JSONObject().put("products", items).put("currency", currency).put("value", value).put("provider", provider))
    }

    /** A checkout started for one item: its price, plan kind ("recurring" or "otp") and the buyer. */
    fun logPurchase(courseId: String, isPackage: Boolean, packageId: String?, price: Double, planKind: String, userId: String?,
                    coupon: Any?, hasVariants: Boolean, userType: String?, affiliate: Any?, source: Any?) =
        track("checkout_started", JSONObject().put(AnalyticsKeys.courseId, courseId).put(AnalyticsKeys.isPackage, isPackage)
            .put(AnalyticsKeys.packageId, packageId).put(AnalyticsKeys.price, price).put("planKind", planKind)
            .put(AnalyticsKeys.userId, userId).put(AnalyticsKeys.hasVariants, hasVariants).put("userType", userType))

    // checkout

    /** The order's figures that the checkout events carry. */
    private fun order(courseId: String?, isPackage: Boolean, packageId: String?, category: String?, total: Double, discount: Double?,
                      payable: Double?, currency: String?, paymentType: String?) =
        JSONObject().put(AnalyticsKeys.courseId, courseId).put(AnalyticsKeys.isPackage, isPackage).put(AnalyticsKeys.packageId, packageId)
            .put(AnalyticsKeys.categoryKey(), category).put("total", total).put("discount", discount).put("payable", payable)
            .put("currency", currency).put("paymentType", paymentType)

    fun logCheckoutInitiated(courseId: String?, isPackage: Boolean, packageId: String?, category: String?, total: Double,
                             paymentType: String, currency: String?, walletEnabled: Boolean) =
        track("checkout_initiated", order(courseId, isPackage, packageId, category, total, null, null, currency, paymentType)
            .put("walletEnabled", walletEnabled))

    fun logProceedClicked(courseId: String?, isPackage: Boolean, packageId: String?, category: String?, total: Double, discount: Double,
                          payable: Double, currency: String?, walletUsed: Boolean, promoUsed: Boolean, paymentType: String,
                          product: String, membershipId: String?) =
        track("checkout_proceed_clicked", order(courseId, isPackage, packageId, category, total, discount, payable, currency, paymentType)
            .put("walletUsed", walletUsed).put("promoUsed", promoUsed).put("product", product).put("membershipId", membershipId))

    fun logBuyNowClicked(courseId: String?, isPackage: Boolean, packageId: String?, category: String?, total: Double, discount: Double,
                         payable: Double, currency: String?, walletUsed: Boolean, promoUsed: Boolean, paymentType: String,
                         product: String, membershipId: String?) =
        track("checkout_buy_now_clicked", order(courseId, isPackage, packageId, category, total, discount, payable, currency, paymentType)
            .put("walletUsed", walletUsed).put("promoUsed", promoUsed).put("product", product).put("membershipId", membershipId))

    fun logWalletToggled(wasOn: Boolean, isOn: Boolean, courseId: String?, isPackage: Boolean, packageId: String?, category: String?,
                         total: Double, discount: Double, payable: Double, currency: String?, paymentType: String, promoUsed: Boolean) =
        track("wallet_toggled", order(courseId, isPackage, packageId, category, total, discount, payable, currency, paymentType)
            .put("wasOn", wasOn).put("isOn", isOn).put("promoUsed", promoUsed))

    /** A promo code applied: "acmeco" when it was the server's best code, "learner" when the user picked it. */
    fun logPromoApplied(appliedBy: String, courseId: String?, isPackage: Boolean, packageId: String?, category: String?, total: Double,
                        discount: Double, payable: Double, paymentType: String, currency: String?, walletUsed: Boolean) =
        track("promo_applied", order(courseId, isPackage, packageId, category, total, discount, payable, currency, paymentType)
            .put("appliedBy", appliedBy).put("walletUsed", walletUsed))

    fun logPromoRemoved() = track("promo_removed", JSONObject())

    fun logWalletLoginClicked() = track("wallet_login_clicked", JSONObject())

    /** An already-enrolled buyer left the checkout. */
    fun logExit() = track("checkout_exit", JSONObject())

    /** The billing form was sent: whether the organisation asks for profile fields, the GST state, the plan, the items. */
    fun trackAddToWishlist(hasProfileFields: Boolean, state: String, subscription: com.galridex.reader.entities.Subscription?,
                           cartBundles: ArrayList<android.os.Bundle>?, orderId: String, environment: String) =
        track("billing_details_submitted", JSONObject().put("hasProfileFields", hasProfileFields).put("state", state)
            .put("plan", subscription?.subscriptionRecurPeriod).put("orderId", orderId).put("environment", environment)
            .put("items", org.json.JSONArray(cartBundles.orEmpty().map { it.getString("item_id") })))

    /** A paid order: its items, amount, coupon, wallet use and plan. */
    fun trackPurchase(items: Array<android.os.Bundle?>, currencyCode: String?, value: String, coupon: String?, transactionId: String?,
                      paidWithWallet: Boolean, authUser: String?, membership_id: String?, courseId: String?, packageId: String?,
                      itemType: String?, finalPrice: Double, amountSaved: Double, walletUsed: Boolean, promoCodeUsed: Boolean,
                      paymentType: String?) =
        track("purchase_completed", JSONObject().put("items", org.json.JSONArray(items.filterNotNull().map { it.getString("item_id") }))
            .put("currency", currencyCode).put("value", value).put("coupon", coupon).put("transactionId", transactionId)
            .put("paidWithWallet", paidWithWallet).put("membershipId", membership_id).put(AnalyticsKeys.courseId, courseId)
            .put(AnalyticsKeys.packageId, packageId).put("itemType", itemType).put("finalPrice", finalPrice).put("amountSaved", amountSaved)
            .put("walletUsed", walletUsed).put("promoCodeUsed", promoCodeUsed).put("paymentType", paymentType))

    object EventNames {
        fun courseCardTapped() = AnalyticsProvider.courseCardTapped
    }

    object Keys {
        fun urlKey() = "isExternalUrl"
    }

    object Events {
        fun trackingEvent() = "store_offer_tapped"
    }
}
