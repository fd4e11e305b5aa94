/*
 * Runs a one-item checkout screen. It reads a serialized cart entry from the launching intent and
 * shows its price, tax and plan terms. It may then fetch a best coupon, the user's enrollment
 * status and wallet credits before payment. getPayableAmount is the single pricing rule that the
 * display, analytics and gateway extras all read, and updateTotalsUi adds a percentage handling
 * charge on top. Server calls run as AsyncTask inner classes: each writes shared fields on a
 * worker thread and acts on them in onPostExecute. Payment goes either through Play Billing,
 * verified by the server after acknowledgement, or through a pre-checkout call followed by a
 * gateway activity.
 */
package com.galridex.reader.activity

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import app.bindings.ActivityOrderDetailsBinding

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.galridex.reader.entities.ShoppingCartOrderEntity
import com.galridex.reader.entities.Subscription
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.models.AlreadyEnrolled
import com.galridex.reader.models.AppliedPromoCode
import com.galridex.reader.models.PromoCodeModel
import com.galridex.reader.models.Wallet
import com.galridex.reader.onboarding.activities.LoginActivity

import api.client.ApiClient
import api.client.ApiResponse

import app.common.Analytics2
import app.common.AppFlags
import app.common.AnalyticsLogger as AppLogger
import app.common.AppUtils
import app.common.BundleKeys.INSTANCE as BundleKeys
import app.common.CourseNavigator
import app.common.PriceFormatter

import app.dialogs.AlreadyEnrolledDialog
import app.dialogs.AppliedPromoCodeDialog
import app.dialogs.BillingDetailsFragment2
import app.dialogs.PaymentSummarySheetFragment
import app.dialogs.PromoCodeBottomSheetFragment

import app.ui.menu.BooleanListener

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import common.ErrorReporter as FirebaseEventLogger

/**
 * Serves as the BooleanListener that the payment summary sheet built in startInAppPurchase reports
 * to, and onStateChanged receives its choice. Most state lives in mutable fields shared between UI
 * callbacks and the AsyncTask workers below, so each task reads whatever those fields hold when
 * its background method runs.
 */
class OrderDetailsActivity : BaseActivity(), BooleanListener {

    /**
     * Inflated in onCreate before init runs, because init already toggles layouts; any earlier
     * access to a view through it throws.
     */
    lateinit var binding: ActivityOrderDetailsBinding

    /**
     * While true, handleCheckoutStart returns at once, so checkout waits for EnrollmentCheckTask.
     * It starts true. onCreate clears it for live sessions, loadEnrollmentStatus clears it unless
     * the user just came back from login or register, and showEnrollmentOrPayment clears it once
     * the user is not enrolled.
     */
    var fromLoginRegister = true

    private lateinit var shoppingCartOrderEntity: ShoppingCartOrderEntity


    /**
     * Copied from the cart entry. It serves as the course id in the coupon, validity and package
     * URLs, as the analytics course id, and as the first half of the Play product id.
     */
    private var itemId: String? = null
    /**
     * Set only when the intent's membership id is non-empty. A non-empty value turns off wallet
     * and promo, keeps startCheckout off the Play path, and marks analytics and gateway extras as
     * a membership.
     */
    private var membershipId: String? = null

    /**
     * Exactly livesession sets liveSession in init; any value containing package makes
     * PreTransactionTask fetch the package's course list.
     */
    private var itemType: String? = null

    /**
     * Raw JSON of the cart item. init reads the handling-charge settings and pid from it, and
     * PreTransactionTask returns failure at once when it is null or empty.
     */
    private var itemJson: String? = null

    /**
     * The pid from the item JSON, or p1 when the key is absent. It picks this product's entry in
     * the best-coupon map and completes the Play product id: item c42 with pid p1 is queried as
     * c42_p1.
     */
    private var productId: String? = null

    /**
     * Filled by PreTransactionTask from the pre-checkout response for the payment-link gateways
     * and the non-KYC wallet, then passed to those gateway activities as payment_link.
     */
    private var paymentLink: String? = null

    /**
     * Order subtotal parsed in init. getPayableAmount starts from it, and the tax line is its
     * difference from priceWithoutTax. The promo redeem call and the promo sheet receive it before
     * any discount.
     */
    private var totalAmount: Double = 0.0

    /**
     * Non-null only when the cart entry carries a pre-tax price. Then the price rows show it
     * together with a tax line, and handleCheckoutStart cannot take its direct route to payment.
     */
    private var priceWithoutTax: Double? = null

    /**
     * Read with !! by the coupon, promo and wallet tasks. A null value throws inside their try
     * blocks, so those tasks report failure.
     */
    private var currencyCode: String? = null

    /**
     * This product's entry from BestCouponTask. Its bestPromoCode is applied automatically, and a
     * true minOnePromoPresent keeps loadWalletOrProceed from skipping straight to payment.
     */
    private var promoCodeModel: PromoCodeModel? = null

    /**
     * Set from the session only when a country is stored. While it is null, the country parameter
     * is left out of each request and out of the one gateway intent that takes it.
     */
    private var countryCode: String? = null

    /**
     * Taken from the session only for one-time, non-live, non-instalment orders, and forced back
     * to false for memberships. It decides whether proceedPayment goes through the wallet step.
     */
    private var walletEnabled: Boolean = false

    /**
     * Session flag. While it is set, startPaymentFlow accepts any gateway, and startPaymentGateway
     * and PreTransactionTask treat the order as a payment-link checkout.
     */
    private var nonKycWallet: Boolean = false

    /**
     * Generated once in init and reused for the pre-checkout request, each gateway intent, the
     * Play verification URL and the success screen, so all of them refer to one order.
     */
    private var orderId: String? = null

    /**
     * Prefix for every displayed amount; init falls back to a resource string when the intent or
     * session gives none.
     */
    private var currencySymbol = ""

    /**
     * Limits the applied-best-code dialog to one showing per activity instance, however often
     * ApplyPromoTask succeeds with that code.
     */
    private var promoSheetShown: Boolean = false

    /**
     * The code being applied; null or empty means none. getPayableAmount subtracts promoDiscount
     * only while this has at least one character, and the pre-checkout request sends promo fields
     * on the same test.
     */
    private var promoCode: String? = null

    /**
     * When false, pressing back from the billing form closes the screen instead of returning to
     * the summary. handleCheckoutStart clears it when it goes straight to payment, a path that
     * reaches the form without a summary step.
     */
    private var backToSummary = true

    /**
     * Parsed response of the last redeem call; it stays set even when the code proved invalid. Its
     * id, code and discount go to the gateway intent and, with a non-empty promoCode, to the
     * pre-checkout request.
     */
    private var appliedPromo: AppliedPromoCode? = null

    /**
     * Copy of appliedPromo.discount, taken when a code is accepted. Removing the code does not
     * clear it, but getPayableAmount ignores it once promoCode is empty.
     */
    private var promoDiscount: Double? = null

    /**
     * Credits applicable to this order as returned by WalletCreditsTask; null until that call
     * parses a body. clearWalletCredits zeroes its amounts in place instead of dropping it.
     */
    private var wallet: Wallet? = null

    /**
     * Validity returned by EnrollmentCheckTask. It is null when the call fails or is never made,
     * and showEnrollmentOrPayment treats that as not enrolled.
     */
    private var alreadyEnrolled: AlreadyEnrolled? = null

    /**
     * The last promo sheet shown, kept so ApplyPromoTask can dismiss it on success or show an
     * error on it.
     */
    private var transactionSheet: PromoCodeBottomSheetFragment? = null

    /**
     * Gateway name. Live sessions and memberships take it from the intent, other orders from the
     * session. startPaymentFlow and startPaymentGateway both branch on it.
     */
    private var paymentGateway: String? = null

    /**
     * Billing contact sent to the gateway and in the pre-checkout request. init fills these from
     * session traits when logged in. startPaymentFlow skips the billing form only when the user is
     * logged in and name, email, phone and gstState are all non-empty.
     */
    var userName: String = ""
    var userEmail: String = ""
    var userPhone: String = ""
    /**
     * Sent as STATE to the gateway and as placeOfSupply in the pre-checkout request, in each case
     * only when non-empty.
     */
    var gstState: String? = null

    /**
     * Set from the promoCodeSupport feature under the same conditions as walletEnabled; it decides
     * whether checkout first asks for the best coupon.
     */
    private var promoCodeEnabled = false

    /**
     * Item bundle built in trackBeginCheckout and attached as ITEMS to the gateway and success
     * intents. showPaymentSuccess replaces its price with the amount Play charged.
     */
    private var analyticsBundle: Bundle? = null

    /**
     * Receives Play purchase results; setupBilling creates it just before the client that uses it.
     */
    private lateinit var purchasesUpdatedListener: PurchasesUpdatedListener

    /**
     * Created only by setupBilling, so onDestroy checks isInitialized before ending the
     * connection.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Set by onStateChanged. While true, PreTransactionTask records the order at the Play price,
     * and its onPostExecute launches the billing flow instead of a gateway activity.
     */
    private var googlePlayPayment = false

    /**
     * Play product found by startInAppPurchase. launchBillingFlow, PreTransactionTask and
     * showPaymentSuccess all read its price with !!, so it must be set before any of them runs.
     */
    private var productDetails: ProductDetails? = null

    /**
     * First purchase from the latest successful update; PurchaseVerifyTask sends its original JSON
     * to the server.
     */
    private var purchase: Purchase? = null

    /**
     * Billing form shown by showOrderSummary; startPaymentFlow validates and submits it on the
     * next tap.
     */
    private var billingDetailsFragment: BillingDetailsFragment2? = null

    /**
     * Membership plan details from the intent. When present, PreTransactionTask marks the call as
     * a membership and sends its recurring period with !!, so that period must be set.
     */
    private var subscription: Subscription? = null

    /**
     * True when itemType is livesession. Such orders take gateway and currency from the intent,
     * skip the enrollment check, Play Billing and begin-checkout events, and pass a gateway key on
     * to the gateway.
     */
    private var liveSession = false

    /**
     * Zeroes the four wallet amounts in place and keeps the object, so getPayableAmount subtracts
     * nothing for credits even while the checkbox is checked. Does nothing while wallet is null.
     */
    private fun clearWalletCredits() {
        wallet?.walletBalance = 0.0
        wallet?.creditsValue = 0.0
        wallet?.monetaryValue = 0.0
        wallet?.creditsApplicable = 0.0
    }

    /**
     * With hasPromo true and a non-empty code, swaps the apply link for the code and its discount;
     * a discount of 150 with symbol $ shows -$150 after formatting. A true flag with an empty code
     * changes no view. With false, it forgets the code, resets the views and zeroes the wallet
     * credits, which were fetched for the old payable amount. Either way the totals are redrawn
     * last, since promo and credits both change getPayableAmount.
     */
    private fun updatePromoDisplay(hasPromo: Boolean, appliedPromoCode: AppliedPromoCode? = null) {
        if (hasPromo) {
            if (!appliedPromoCode?.code.isNullOrEmpty()) {
                binding.btnRemovePromo.visibility = View.VISIBLE
                binding.txtPromoDiscount.visibility = View.VISIBLE
                binding.txtApplyCode.visibility = View.GONE
                binding.txtPromoCodeLabel.visibility = View.GONE
                binding.txtAppliedPromoCode.text = appliedPromoCode?.code
                binding.txtPromoDiscount.text =
                    "-$currencySymbol${PriceFormatter.formatPrice(appliedPromoCode?.discount)}"
            }
        } else {
            promoCode = ""
            appliedPromo = null
            binding.btnRemovePromo.visibility = View.GONE
            binding.txtPromoDiscount.visibility = View.GONE
            binding.txtApplyCode.visibility = View.VISIBLE
            binding.txtPromoCodeLabel.visibility = View.VISIBLE
            if (walletEnabled && wallet != null && sessionUtility.isLoggedIn()) {
                clearWalletCredits()
            }
        }
        refreshTotals()
    }

    /**
     * Called from the acknowledge callback once Play reports OK; the server's check then decides
     * between the success screen and closing.
     */
    private fun checkoutVerify() {
        PurchaseVerifyTask().execute()
    }

    /**
     * Called last in onCreate. For a part-payment action it shows that layout and starts the
     * payment flow without waiting for the coupon or wallet steps.
     */
    private fun setupPartPaymentView() {
        if (shoppingCartOrderEntity.isActionPartPayment) {
            binding.layoutPartPayment.visibility = View.VISIBLE
            startPaymentFlow()
        }
    }

    /**
     * The validity check runs only when the user returns from login or register with a live
     * session. The flag then stays true so handleCheckoutStart waits, and EnrollmentCheckTask
     * continues through showEnrollmentOrPayment whatever its outcome.
     */
    private fun loadEnrollmentStatus() {
        if (intent.getBooleanExtra("IS_FROM_LOGIN_REGISTER", false) && sessionUtility.isLoggedIn()) {
            fromLoginRegister = true
            EnrollmentCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            fromLoginRegister = false
        }
    }

    /**
     * Goes straight to payment only for a logged-in user, not returning from login, who has no
     * promo on offer and either no wallet or zero applicable credits. In every other case it hides
     * the progress and reveals the content, so the user picks promo and credits and taps proceed.
     */
    private fun loadWalletOrProceed() {
        if (!intent.getBooleanExtra("IS_FROM_LOGIN_REGISTER", false) && sessionUtility.isLoggedIn()) {
            if (promoCodeModel?.minOnePromoPresent != true) {
                if (wallet == null) {
                    startPaymentFlow()
                    return
                }
                // creditsApplicable may be null; it is compared as 0.0, so a null value also pays
                // at once.
                if ((wallet!!.creditsApplicable ?: 0.0) == 0.0) {
                    startPaymentFlow()
                    return
                }
            }
        }
        CourseNavigator.hideProgress()
        showLoading()
    }

    private fun bindClickListeners() {
        // Removing a code raises the payable amount, so credits are fetched again for the new
        // amount after the display resets.
        binding.btnRemovePromo.setOnClickListener {
            Analytics2.logPromoRemoved()
            updatePromoDisplay(false)
            WalletCreditsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        binding.txtApplyCode.setOnClickListener { showTransactionSheet() }

        binding.btnProceed.setOnClickListener {
            // The summary layout is visible while the button reads proceed; otherwise the billing
            // form is up and the button reads buy now. Each state logs its own event with the same
            // fields, and both then continue with startPaymentFlow.
            if (binding.layoutOrderSummary.visibility == View.VISIBLE) {
                val courseid = itemId
                val isPackage = shoppingCartOrderEntity.courseType.equals("package")
                val packageId = if (shoppingCartOrderEntity.courseType.equals("package")) itemId else null
                val category = shoppingCartOrderEntity.category
                val totalPrice = shoppingCartOrderEntity.subTotal.toDouble()
                // The saving is logged against the subtotal, handling charges excluded: subtotal
                // 1000 with payable 850 logs 150 off and 850 paid.
                val discountVal = shoppingCartOrderEntity.subTotal.toDouble() - getPayableAmount()
                val discountedPrice = getPayableAmount()
                val paymentType = if (shoppingCartOrderEntity.isRecurringCheckoutV2) "recurring" else "otp"
                val currency = currencyCode
                val walletUsed = binding.layoutWallet.visibility == View.VISIBLE && binding.checkboxWalletCredits.isChecked
                val promocodeUsed = !promoCode.isNullOrEmpty()
                // Membership takes precedence over package, and anything else is logged as a
                // course.
                val product = when {
                    !membershipId.isNullOrEmpty() -> "membership"
                    shoppingCartOrderEntity.courseType.equals("package") -> "package"
                    else -> "course"
                }
                val membershipId = membershipId
                Analytics2.logProceedClicked(
                    courseid,
                    isPackage,
                    packageId,
                    category,
                    totalPrice,
                    discountVal,
                    discountedPrice,
                    currency,
                    walletUsed,
                    promocodeUsed,
                    paymentType = paymentType,
                    product = product,
                    membershipId = membershipId
                )
            } else {
                // Same fields as the branch above, logged as a buy-now tap from the billing form.
                val courseid = itemId
                val isPackage = shoppingCartOrderEntity.courseType.equals("package")
                val packageId = if (shoppingCartOrderEntity.courseType.equals("package")) itemId else null
                val category = shoppingCartOrderEntity.category
                val totalPrice = shoppingCartOrderEntity.subTotal.toDouble()
                val discountVal = shoppingCartOrderEntity.subTotal.toDouble() - getPayableAmount()
                val discountedPrice = getPayableAmount()
                val paymentType = if (shoppingCartOrderEntity.isRecurringCheckoutV2) "recurring" else "otp"
                val currency = currencyCode
                val walletUsed = binding.layoutWallet.visibility == View.VISIBLE && binding.checkboxWalletCredits.isChecked
                val promocodeUsed = !promoCode.isNullOrEmpty()
                val product = when {
                    !membershipId.isNullOrEmpty() -> "membership"
                    shoppingCartOrderEntity.courseType.equals("package") -> "package"
                    else -> "course"
                }
                val membershipId = membershipId
                Analytics2.logBuyNowClicked(
                    courseid,
                    isPackage,
                    packageId,
                    category,
                    totalPrice,
                    discountVal,
                    discountedPrice,
                    currency,
                    walletUsed,
                    promocodeUsed,
                    paymentType = paymentType,
                    product = product,
                    membershipId = membershipId
                )
            }
            // Runs after logging in both states; startPaymentFlow itself tells the summary, form
            // and direct cases apart.
            startPaymentFlow()
        }

        binding.btnBack.setOnClickListener { onBackPressed() }
    }

    /**
     * Returns the amount before handling charges. Recurring orders use totalAmount, or zero during
     * a free trial, plus any set-up fee, and ignore promo and wallet. One-time orders subtract
     * promoDiscount while a code is set and creditsValue while the wallet box is checked. For
     * example, 1000 with a promo of 100 and checked credits of 50 gives 850, and a recurring 499
     * plan with a free trial and a set-up fee of 49 gives 49.
     */
    private fun getPayableAmount(): Double {
        var payable = totalAmount
        if (shoppingCartOrderEntity.isRecurringCheckoutV2) {
            if (shoppingCartOrderEntity.isFreeTrial) {
                payable = 0.0
            }
            // setupFee is a string and must parse as a number when it is non-empty.
            if (!shoppingCartOrderEntity.setupFee.isNullOrEmpty()) {
                payable += shoppingCartOrderEntity.setupFee.toDouble()
            }
        } else {
            val length = promoCode?.length ?: 0
            val promoDiscount = if (length > 0) promoDiscount ?: 0.0 else 0.0
            payable -= promoDiscount
            // Reads the checkbox directly, so this needs the binding, and the credit counts only
            // while the box is checked.
            if (binding.checkboxWalletCredits.isChecked) {
                payable -= wallet?.creditsValue ?: 0.0
            }
        }
        return payable
    }

    /**
     * Percentage charged to the learner on top of the payable amount; init sets it only when
     * handling charges are enabled for the item.
     */
    private var pgChargesLearnerPercentage: Double = 0.0
    /**
     * True only for non-recurring orders with the graphyPG session setting and a
     * pgChargesLearnerPercent field in the item JSON.
     */
    private var pgChargesEnabled: Boolean = false
    /**
     * The last computed charge. updateTotalsUi and computeTotalWithCharges overwrite it, and
     * startPaymentGateway forwards it only when it is positive.
     */
    private var pgCharges: Double = 0.0

    /**
     * Rebuilds the total the screen shows from the current payable amount and refreshes pgCharges
     * along the way. For example, payable 1000 at 2 percent adds 20 and returns 1020.
     * startInAppPurchase passes the result to the summary sheet.
     */
    private fun computeTotalWithCharges(): Double {
        val basePayable = getPayableAmount()
        var finalTotal = basePayable
        if (pgChargesEnabled && pgChargesLearnerPercentage > 0) {
            pgCharges = calculatePgCharges(basePayable)
            finalTotal += pgCharges
        }
        return finalTotal
    }

    /**
     * Trial days appear only for free-trial plans. The set-up fee is shown as its raw string, and
     * the subscription price as the formatted totalAmount.
     */
    private fun setupRecurringView() {
        if (shoppingCartOrderEntity.isFreeTrial) {
            binding.txtTrialDaysValue.text = shoppingCartOrderEntity.trialDays.toString()
            binding.layoutTrialDays.visibility = View.VISIBLE
        } else {
            binding.layoutTrialDays.visibility = View.GONE
        }
        binding.txtSetupFeeValue.text = "$currencySymbol${shoppingCartOrderEntity.setupFee}"
        binding.txtSubscriptionPrice.text = "$currencySymbol${PriceFormatter.formatPrice(totalAmount)}"
    }

    /**
     * Turns the percent into a fraction: 850 at 2.0 percent gives 850 × 0.02 = 17.0. The result is
     * not rounded here.
     */
    private fun calculatePgCharges(payable: Double): Double {
        return payable * (pgChargesLearnerPercentage / 100)
    }

    /**
     * The listener fires after the state changes, so it refreshes the totals first. It then logs
     * the previous state, the negation of the current one, alongside the new one.
     */
    private fun setupCreditsToggle() {
        binding.checkboxWalletCredits.setOnCheckedChangeListener { _, isChecked ->
            binding.txtWalletCreditsValue.visibility = if (isChecked) View.VISIBLE else View.GONE
            refreshTotals()
            Analytics2.logWalletToggled(
                !binding.checkboxWalletCredits.isChecked,
                binding.checkboxWalletCredits.isChecked,
                itemId,
                shoppingCartOrderEntity.courseType.equals("package"),
                if (shoppingCartOrderEntity.courseType.equals("package")) itemId else null,
                shoppingCartOrderEntity.category,
                shoppingCartOrderEntity.subTotal.toDouble(),
                shoppingCartOrderEntity.subTotal.toDouble() - getPayableAmount(),
                getPayableAmount(),
                currencyCode,
                if (shoppingCartOrderEntity.isRecurringCheckoutV2) "recurring" else "otp",
                !promoCode.isNullOrEmpty()
            )
        }
    }

    /**
     * With the wallet on and a session, it offers credit-code redemption and fetches credits, and
     * that task continues to loadWalletOrProceed. With the wallet on but no session, it reveals
     * the content and prompts for login. Without the wallet it moves on directly.
     */
    private fun proceedPayment() {
        if (walletEnabled) {
            if (sessionUtility.isLoggedIn()) {
                showRedeemCreditCode()
                WalletCreditsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                return
            }
            loadWalletOrProceed()
            showWalletLoginPrompt()
            return
        }
        loadWalletOrProceed()
    }

    /**
     * Builds the PRODUCT_INFO text from the first course title only. Everything except ASCII
     * letters, digits and spaces is removed and the result is cut to 90 characters, so 'Intro: C++
     * basics!' becomes 'Intro C basics'. The array must have at least one element.
     */
    private fun buildProductInfo(courses: JSONArray): String {
        val productInfo = StringBuilder()
        var extractedTitle = courses.getJSONObject(0).getString("title")
        extractedTitle = Regex("[^A-Za-z0-9 ]").replace(extractedTitle, "")
        if (extractedTitle.length > 90) {
            extractedTitle = extractedTitle.substring(0, 90)
        }
        productInfo.append(extractedTitle)
        val s = productInfo.toString()
        val sLength = s.length
        var startFound = false
        var start = 0
        var end = sLength - 1
        // Trims control characters and spaces from both ends
        while (start <= end) {
            val valueToCheck = if (!startFound) start else end
            val check = s[valueToCheck] <= ' '
            if (!startFound) {
                if (!check) {
                    startFound = true
                } else start++
            } else {
                if (check) end-- else break
            }
        }
        // The trimmed copy only decides which suffix follows; the builder keeps the untrimmed
        // title. A title reduced to nothing gets the fallback text instead of a course count.
        if (s.subSequence(start, end + 1).toString().isEmpty()) {
            productInfo.append("Online Course Payment")
        } else if (courses.length() > 1) {
            // Extra courses are shown as a count: three courses give 'Intro C basics + 2'.
            productInfo.append(" + ").append(courses.length() - 1)
        }
        return productInfo.toString()
    }

    /**
     * Enrolled users get a dialog with the validity details, and checkout does not start. Anyone
     * else, including after a failed or missing check, has the waiting flag cleared and checkout
     * started again.
     */
    private fun showEnrollmentOrPayment() {
        if (alreadyEnrolled != null && alreadyEnrolled!!.isEnrolled == true) {
            showLoading()
            AlreadyEnrolledDialog
                .newInstance(alreadyEnrolled!!.validTill, alreadyEnrolled!!.timeRemaining)
                .show(supportFragmentManager, "tag_sheet_transaction_fragment")
            return
        }
        fromLoginRegister = false
        handleCheckoutStart()
    }

    /**
     * Maps a Play Billing response code to a localized message, logs it and shows it as a long
     * toast. Codes not listed, OK included, get the unknown-error text.
     */
    private fun showBillingError(responseCode: Int) {
        val errorMessage = when (responseCode) {
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT ->
                applicationLevel.getLocalizedString(
                    com.spbmacademy.courses.R.string.service_timeout,
                    "service_timeout"
                )

            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ->
                applicationLevel.getLocalizedString(
                    com.spbmacademy.courses.R.string.feature_not_supported,
                    "feature_not_supported"
                )

            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                applicationLevel.getLocalizedString(
                    com.spbmacademy.courses.R.string.service_disconnected,
                    "service_disconnected"
                )

            BillingClient.BillingResponseCode.USER_CANCELED ->
                applicationLevel.getLocalizedString(
                    com.spbmacademy.courses.R.string.user_cancelled,
                    "user_cancelled"
                )

            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
                applicationLevel.getLocalizedString(
                    com.spbmacademy.courses.R.string.service_unavailable,
                    "service_unavailable"
                )

            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                applicationLevel.getLocalizedString(
                    com.spbmacademy.courses.R.string.billing_unavailable,
                    "billing_unavailable"
                )

            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ->
                applicationLevel.getLocalizedString(
                    com.spbmacademy.courses.R.string.item_unavailable,
                    "item_unavailable"
                )

            BillingClient.BillingResponseCode.DEVELOPER_ERROR ->
                applicationLevel.getLocalizedString(
                    com.spbmacademy.courses.R.string.developer_error,
                    "developer_error"
                )

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                applicationLevel.getLocalizedString(
                    com.spbmacademy.courses.R.string.item_already_owned,
                    "item_already_owned"
                )

            BillingClient.BillingResponseCode.ITEM_NOT_OWNED ->
                applicationLevel.getLocalizedString(
                    com.spbmacademy.courses.R.string.item_not_owned,
                    "item_not_owned"
                )

            else ->
                applicationLevel.getLocalizedString(
                    com.spbmacademy.courses.R.string.unknown_error,
                    "unknown_error"
                )
        }
        AppLogger.logError("OrderDetailsActivity", errorMessage)
        Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_LONG).show()
    }

    /**
     * Chooses the gateway activity from paymentGateway, mostly ignoring case, and fills it with
     * the order's extras; the first matching branch wins. An unknown non-empty name shows an alert
     * and returns without finishing. A null or empty name starts nothing, yet the screen still
     * finishes.
     */
    private fun startPaymentGateway(productInfo: String?) {
        var gatewayIntent: Intent? = null

        if (!paymentGateway.isNullOrEmpty()) {
            when {
                paymentGateway == "payumoney" || paymentGateway.equals(
                    "payubiz",
                    ignoreCase = true
                ) -> {
                    gatewayIntent = Intent(this, PayuActivity::class.java)
                }

                paymentGateway.equals("payuza", ignoreCase = true) -> {
                    gatewayIntent = Intent(this, PayuZaActivity::class.java)
                }

                paymentGateway.equals("razorpay", ignoreCase = true) -> {
                    gatewayIntent = Intent(this, RazorPayActivity::class.java)
                }

                // This condition ends with nonKycWallet, so a set flag sends every gateway not
                // matched above to this branch. The next branch is then reached only by its own
                // name.
                paymentGateway.equals("cashfree", ignoreCase = true) || nonKycWallet -> {
                    gatewayIntent = Intent(this, CashfreeActivity::class.java).apply {
                        putExtra("payment_link", paymentLink)
                    }
                }

                paymentGateway.equals("inicis", ignoreCase = true) || nonKycWallet -> {
                    gatewayIntent = Intent(this, InicisPgActivity::class.java).apply {
                        putExtra("payment_link", paymentLink)
                    }
                }

                paymentGateway.equals("paytm", ignoreCase = true) -> {
                    gatewayIntent = Intent(this, PaytmActivity::class.java)
                }

                paymentGateway.equals("instamojo", ignoreCase = true) -> {
                    gatewayIntent = Intent(this, InstamojoPayActivity::class.java)
                }

                paymentGateway.equals("paypal", ignoreCase = true) -> {
                    gatewayIntent = Intent(this, PayPalActivity::class.java)
                }

                paymentGateway.equals("traknpay", ignoreCase = true) -> {
                    gatewayIntent = Intent(this, TrackAndPayActivity::class.java)
                }

                paymentGateway.equals("paystack", ignoreCase = true) -> {
                    gatewayIntent = Intent(this, PayStackActivity::class.java)
                }

                paymentGateway.equals("stripe", ignoreCase = true) -> {
                    gatewayIntent = Intent(this, StripeActivity::class.java)
                }

                paymentGateway.equals("xendit", ignoreCase = true) -> {
                    gatewayIntent = Intent(this, XenditActivity::class.java)
                }

                paymentGateway.equals("shurjopay", ignoreCase = true) -> {
                    gatewayIntent = Intent(this, ShurjoPayActivity::class.java)
                }

                paymentGateway.equals("esewa", ignoreCase = true) -> {
                    gatewayIntent = Intent(this, EsevaActivity::class.java)
                }

                paymentGateway.equals("fedapay", ignoreCase = true) -> {
                    gatewayIntent = Intent(this, FedaPayActivity::class.java)
                }

                paymentGateway.equals("SslCommerz", ignoreCase = true) -> {
                    gatewayIntent = Intent(this, SslCommerzActivity::class.java)
                }

                paymentGateway.equals("ccavenue", ignoreCase = true) || paymentGateway.equals(
                    "ccavenueuae",
                    ignoreCase = true
                ) -> {
                    // Only this gateway gets the country code, and only when one is known.
                    gatewayIntent = Intent(this, CcAvenueActivity::class.java).apply {
                        countryCode?.let { putExtra("COUNTRY_CODE", it) }
                    }
                }

                else -> {
                    val title =
                        applicationLevel.getLocalizedString(com.spbmacademy.courses.R.string.error, "error")
                    AppUtils.showAlertDialog(
                        this,
                        title,
                        applicationLevel.getLocalizedString(
                            com.spbmacademy.courses.R.string.payment_gateway_support_alert,
                            "payment_gateway_support_alert"
                        )
                    )
                    return
                }
            }
        }

        // Logged-out buyers still send the email, but with an empty name.
        if (gatewayIntent != null) {
            if (sessionUtility.isLoggedIn()) {
                gatewayIntent.putExtra("EMAIL_ID", userEmail)
                gatewayIntent.putExtra("NAME", userName)
            } else {
                gatewayIntent.putExtra("EMAIL_ID", userEmail)
                gatewayIntent.putExtra("NAME", "")
            }

            // The remaining extras describe the order. Both amount extras use getPayableAmount,
            // which excludes handling charges.
            gatewayIntent.putExtra("PHONE_NUMBER", userPhone)
            if (!gstState.isNullOrEmpty()) {
                gatewayIntent.putExtra("STATE", gstState)
            }

            gatewayIntent.putExtra("ORDER_ID", orderId)
            gatewayIntent.putExtra("PROMO_DISCOUNT", appliedPromo?.discount)
            gatewayIntent.putExtra("PROMO_CODE", appliedPromo?.code)
            gatewayIntent.putExtra("PROMO_CODE_ID", appliedPromo?.id)
            gatewayIntent.putExtra("TOTAL_PAYABLE_AMOUNT", getPayableAmount())
            gatewayIntent.putExtra("PRODUCT_INFO", productInfo)
            gatewayIntent.putExtra("IS_SINGLE_CLICK_CHECKOUT", true)
            gatewayIntent.putExtra("ITEM_COUNT", 1)
            gatewayIntent.putExtra("ITEMS", analyticsBundle)
            gatewayIntent.putExtra("ITEM_ID", itemId)
            gatewayIntent.putExtra(BundleKeys.subscriptionDetails, subscription)
            gatewayIntent.putExtra("currency_code", currencyCode)
            gatewayIntent.putExtra("CURRENCY_SYMBOL", currencySymbol)
            gatewayIntent.putExtra(BundleKeys.membershipId, membershipId)
            gatewayIntent.putExtra(BundleKeys.isMembership, !membershipId.isNullOrEmpty())

            gatewayIntent.putExtra(BundleKeys.courseId, itemId)
            gatewayIntent.putExtra(
                BundleKeys.packageId,
                if (shoppingCartOrderEntity.courseType.equals("package")) itemId else null
            )
            gatewayIntent.putExtra(
                BundleKeys.itemPurchasedType,
                shoppingCartOrderEntity.courseType
            )
            // finalPrice and amountSaved follow the same rule as the analytics above: subtotal
            // 1000 with payable 850 sends 850 and 150.
            gatewayIntent.putExtra(BundleKeys.finalPrice, getPayableAmount())
            gatewayIntent.putExtra(
                BundleKeys.amountSaved,
                shoppingCartOrderEntity.subTotal.toDouble() - getPayableAmount()
            )
            gatewayIntent.putExtra(
                BundleKeys.walletCoinsApplied,
                binding.layoutWallet.visibility == View.VISIBLE && binding.checkboxWalletCredits.isChecked
            )
            gatewayIntent.putExtra(
                BundleKeys.promoCodeApplied,
                !promoCode.isNullOrEmpty()
            )
            gatewayIntent.putExtra(
                BundleKeys.planType,
                if (shoppingCartOrderEntity.isRecurringCheckoutV2) "recurring" else "otp"
            )

            // Subscriptions are allowed for recurring orders unless the launching intent sets
            // mem_v1.
            if (shoppingCartOrderEntity.isRecurringCheckoutV2
                && !intent.getBooleanExtra("mem_v1", false)
            ) {
                gatewayIntent.putExtra("ALLOW_SUB", true)
            }

            gatewayIntent.putExtra("is_live_session", liveSession)

            // Live sessions pass on the gateway key they were launched with.
            if (liveSession) {
                gatewayIntent.putExtra(
                    "payment_gateway_key",
                    intent.getStringExtra("payment_gateway_key")
                )
            }
            // Handling charges travel separately from the payable amount, and only when the last
            // computed charge is positive.
            if (pgChargesEnabled && pgCharges > 0) {
                gatewayIntent.putExtra("PG_CHARGES", pgCharges)
            }
            startActivity(gatewayIntent)
        }
        // The screen finishes whether or not a gateway was started.
        finish()
    }

    /**
     * Acknowledges a new purchase and, on OK, asks the server to verify it. An already
     * acknowledged purchase gets no further handling here, and a failed acknowledgement only shows
     * the error.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            billingClient.acknowledgePurchase(
                acknowledgePurchaseParams
            ) { billingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    checkoutVerify()
                } else {
                    showBillingError(billingResult.responseCode)
                }
            }
        }
    }

    /**
     * With promo support on, waits 500 ms on the main thread before asking for the best coupon;
     * otherwise it goes to the wallet step.
     */
    private fun loadBestCouponOrProceed() {
        if (promoCodeEnabled) {
            Handler(Looper.getMainLooper()).postDelayed({
                BestCouponTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }, 500L)
        } else {
            proceedPayment()
        }
    }

    /**
     * Needs productDetails from startInAppPurchase, asserted with !!. The result arrives through
     * purchasesUpdatedListener, not as a return value.
     */
    private fun launchBillingFlow(productDetails: ProductDetails?) {
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails!!).build()
        )

        val billingFlowParams =
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

        billingClient.launchBillingFlow(this, billingFlowParams)
    }

    /**
     * Switches from the summary to the billing form. It copies the displayed total into the price
     * row, relabels and disables the button, and puts a new form fragment into the frame on each
     * call. The button stays disabled until setPayButtonEnabled(true) is called.
     */
    private fun showOrderSummary() {
        showLoading()
        binding.txtCoursePrice.text = binding.txtTotalAmount.text
        binding.layoutTaxIncluded.visibility = View.GONE
        binding.btnProceed.text = applicationLevel.getLocalizedString(com.spbmacademy.courses.R.string.buy_now, "buy_now")
        setPayButtonEnabled(false)

        binding.layoutOrderSummary.visibility = View.GONE
        binding.layoutBillingDetails.visibility = View.VISIBLE

        billingDetailsFragment = BillingDetailsFragment2.newInstance()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(com.spbmacademy.courses.R.id.frame_billing_details, billingDetailsFragment!!).commit()
    }

    /**
     * Reverse of showOrderSummary, used by back. It restores the pre-tax or full price row, the
     * proceed label and an enabled button, and shows the summary again.
     */
    private fun showProceedPrice() {
        if (priceWithoutTax != null) {
            binding.txtCoursePrice.text =
                "$currencySymbol${PriceFormatter.formatPrice(AppUtils.roundOff(priceWithoutTax!!))}"
            binding.layoutTaxIncluded.visibility = View.VISIBLE
        } else {
            binding.txtCoursePrice.text =
                "$currencySymbol${PriceFormatter.formatPrice(AppUtils.roundOff(totalAmount))}"
            binding.layoutTaxIncluded.visibility = View.GONE
        }

        binding.btnProceed.text = applicationLevel.getLocalizedString(com.spbmacademy.courses.R.string.proceed, "proceed")
        setPayButtonEnabled(true)

        binding.layoutBillingDetails.visibility = View.GONE
        binding.layoutOrderSummary.visibility = View.VISIBLE
    }

    /**
     * Integer division of the micro price drops any fraction, so 499990000 becomes 499. That whole
     * figure goes into the message, is sent as the total, and replaces the analytics price before
     * the post-payment screen opens.
     */
    private fun showPaymentSuccess() {
        val price = productDetails?.oneTimePurchaseOfferDetails?.priceAmountMicros
        // Play Billing prices are given in micros
        val totalPayableAmount = (price!! / 1000000).toString()
        val response = applicationLevel.getLocalizedFormat(
            com.spbmacademy.courses.R.string.payment_success_msg,
            "payment_success_msg",
            currencySymbol, totalPayableAmount
        )

        val postPaymentIntent = Intent(this, CheckoutV2PostPaymentActivity::class.java)
        postPaymentIntent.putExtra("ORDER_ID", orderId)
        postPaymentIntent.putExtra("RESPONSE", "success")
        postPaymentIntent.putExtra("MESSAGE", response)
        postPaymentIntent.putExtra("TOTAL_PAYABLE_AMOUNT", totalPayableAmount.toDouble())
        postPaymentIntent.putExtra("SUB_TOTAL", "$currencySymbol$totalPayableAmount")
        postPaymentIntent.putExtra("EMAIL_ID", userEmail)
        postPaymentIntent.putExtra("NAME", userName)
        postPaymentIntent.putExtra("PHONE_NUMBER", userPhone)
        postPaymentIntent.putExtra("PAYMENT_GATEWAY", "google-play")
        postPaymentIntent.putExtra("ITEM_COUNT", 1)
        postPaymentIntent.putExtra("ITEM_IDS", itemId)

        analyticsBundle!!.putDouble("price", totalPayableAmount.toDouble())
        postPaymentIntent.putExtra("ITEMS", analyticsBundle)
        startActivity(postPaymentIntent)
    }

    /**
     * Opens a new promo sheet each time, with the current coupon data and the pre-discount total;
     * the field keeps the latest sheet for ApplyPromoTask.
     */
    private fun showTransactionSheet() {
        transactionSheet =
            PromoCodeBottomSheetFragment.newInstance(
                promoCodeModel,
                totalAmount
            )
        transactionSheet?.show(
            supportFragmentManager,
            "tag_sheet_transaction_fragment"
        )
    }

    /**
     * Queries one in-app product. No match falls back to the normal pre-checkout with
     * googlePlayPayment still false. A match is stored, its whole price computed from micros, and
     * the summary sheet shown with both the screen's total and the Play price. The sheet's choice
     * returns through onStateChanged, and paymentGateway must be non-null here.
     */
    private fun startInAppPurchase(productId: String) {
        val products = ArrayList<QueryProductDetailsParams.Product>()
        products.add(
            QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("inapp").build()
        )

        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        billingClient.queryProductDetailsAsync(params) { _, productDetailsList ->
            if (productDetailsList.isEmpty()) {
                runOnUiThread {
                    CourseNavigator.showProgress(this)
                }
                PreTransactionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                val productDetails = productDetailsList[0]
                this.productDetails = productDetails

                val price = productDetails?.oneTimePurchaseOfferDetails?.priceAmountMicros
                val totalAmount = (price!! / 1000000).toString()

                PaymentSummarySheetFragment.newInstance(
                    computeTotalWithCharges(),
                    totalAmount.toDouble(),
                    paymentGateway!!,
                    currencySymbol,
                    sessionUtility.creditName,
                    this
                ).show(supportFragmentManager, "payment_option_fragment")
            }
        }
    }

    /**
     * Builds the purchase listener and client, then connects. A successful update stores and
     * handles the first purchase. Any other result shows an error unless the user cancelled, and
     * every failure closes the screen. A connected client queries itemId_productId; a failed or
     * lost connection goes to connectBillingClientRetry.
     */
    private fun setupBilling() {
        purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    purchase = purchases[0]
                    handlePurchase(purchases[0])
                } else {
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                        showBillingError(billingResult.responseCode)
                    }
                    finish()
                }
            }
        // The billing library rejects a client built without enablePendingPurchases.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                connectBillingClientRetry()
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    startInAppPurchase("${itemId!!}_$productId")
                } else {
                    AppLogger.logError("OrderDetailsActivity", billingResult.debugMessage)
                    connectBillingClientRetry()
                }
            }
        })
    }

    /**
     * Fills the header and price rows. With a pre-tax price, a total of 1180 and a pre-tax price
     * of 1000 show 1000 as the price and 180 as tax, labelled with the session's tax label and
     * percent. Instalment plans append the payment count and unit, such as ' x 6 months'; an
     * unrecognised recurPeriod adds no unit.
     */
    private fun populateCourseUi() {
        Glide.with(this)
            .load(shoppingCartOrderEntity.thumbnailUrl)
            .transition(DrawableTransitionOptions.withCrossFade())
            .placeholder(com.spbmacademy.courses.R.drawable.bg_course_cover)
            .into(binding.imgCourseThumbnail)

        binding.txtCourseTitle.text = shoppingCartOrderEntity.title

        if (priceWithoutTax != null) {
            binding.txtCoursePrice.text =
                "$currencySymbol${PriceFormatter.formatPrice(AppUtils.roundOff(priceWithoutTax!!))}"
            binding.txtBasePrice.text =
                "$currencySymbol${PriceFormatter.formatPrice(AppUtils.roundOff(priceWithoutTax!!))}"

            binding.layoutTaxIncluded.visibility = View.VISIBLE
            binding.txtTaxAmount.text = "$currencySymbol${
                PriceFormatter.formatPrice(
                    AppUtils.roundOff(totalAmount - priceWithoutTax!!)
                )
            }"
            binding.txtTaxLabel.text = "${sessionUtility.taxLabel} ${sessionUtility.taxPercent}%"
            binding.layoutTax.visibility = View.VISIBLE
        } else {
            binding.layoutTaxIncluded.visibility = View.GONE
            binding.layoutTax.visibility = View.GONE
            binding.txtCoursePrice.text = "$currencySymbol${PriceFormatter.formatPrice(AppUtils.roundOff(totalAmount))}"
            binding.txtBasePrice.text = "$currencySymbol${PriceFormatter.formatPrice(AppUtils.roundOff(totalAmount))}"
        }

        if (shoppingCartOrderEntity.pricingPlanType == "INSTALMENT") {
            val periodUnit = when {
                shoppingCartOrderEntity.recurPeriod.equals("monthly") ->
                    " months"
                shoppingCartOrderEntity.recurPeriod.equals("weekly") ->
                    " weeks"
                else -> ""
            }
            binding.txtYouPayLabel.text =
                "${binding.txtYouPayLabel.text} for ${shoppingCartOrderEntity.totalPayments}$periodUnit"
            binding.txtInstalmentCount.visibility = View.VISIBLE
            binding.txtInstalmentCount.text = " x ${shoppingCartOrderEntity.totalPayments}$periodUnit"
        }

        // What the order charges: for a recurring plan, its set-up fee and the price unless a free trial comes first.
        refreshTotals()
    }

    /** Recomputes the totals, with the gateway's handling charges, when checkout resumes. */
    fun applyPgCharges() = refreshTotals()

    /**
     * Single entry point for redrawing totals; call it after anything that changes the promo, the
     * credits or the wallet checkbox.
     */
    private fun refreshTotals() {
        val payable = getPayableAmount()
        updateTotalsUi(payable)
    }

    /**
     * Adds handling charges and shows the result: payable 850 at 2 percent shows a fee of 17 and a
     * total of 867. Without charges, the fee row hides and pgCharges keeps its last value.
     */
    private fun updateTotalsUi(payable: Double) {
        binding.txtHandlingFeesLabel.text = applicationLevel.getLocalizedString(
            com.spbmacademy.courses.R.string.internet_handling_fees,
            "internet_handling_fees"
        )
        var finalTotal = payable
        if (pgChargesEnabled && pgChargesLearnerPercentage > 0) {
            pgCharges = calculatePgCharges(payable)
            finalTotal += pgCharges
            binding.txtHandlingFees.text =
                "$currencySymbol${PriceFormatter.formatPrice(AppUtils.roundOff(pgCharges))}"
            binding.layoutHandlingFees.visibility = View.VISIBLE
        } else {
            binding.layoutHandlingFees.visibility = View.GONE
        }

        binding.txtTotalAmount.text =
            "$currencySymbol${PriceFormatter.formatPrice(AppUtils.roundOff(finalTotal))}"
    }

    /**
     * Routes the pay action. One gateway always goes straight to startCheckout. Otherwise only
     * three named gateways or the non-KYC wallet are accepted, and anything else, null included,
     * shows a toast and closes. Then a logged-in user with complete details checks out at once, a
     * visible billing form is validated and submitted, and in any other case the form is shown
     * first. So the button needs two taps when details are missing.
     */
    private fun startPaymentFlow() {
        if (!paymentGateway.equals("stripe", true)) {
            if (!paymentGateway.equals("razorpay", true) &&
                !paymentGateway.equals("cashfree", true) &&
                !paymentGateway.equals("inicis", true) &&
                !nonKycWallet
            ) {
                val str = applicationLevel.getLocalizedString(
                    com.spbmacademy.courses.R.string.pgmissing,
                    "pgmissing"
                )
                PriceFormatter.showToast(str)
                finish()
                return
            }

            // Billing details are only asked for when something is missing
            if (sessionUtility.isLoggedIn() && userName.isNotEmpty() && userEmail.isNotEmpty()
                && userPhone.isNotEmpty() && !gstState.isNullOrEmpty()
            ) {
                startCheckout()
                return
            }

            // Only a form that passes validation is submitted, with progress shown; an invalid
            // form leaves the screen as it is.
            if (binding.layoutBillingDetails.visibility == View.VISIBLE) {
                val fragment = billingDetailsFragment
                if (fragment != null && fragment.validateInputs()) {
                    CourseNavigator.showProgress(this)
                    billingDetailsFragment?.submitBilling()
                }
                return
            }
            showOrderSummary()
            return
        }
        startCheckout()
    }

    /**
     * Sets the localized labels. It must run before populateCourseUi, which appends instalment
     * text to the you-pay label.
     */
    private fun setupLabels() {
        binding.txtTitle.text = applicationLevel.getLocalizedString(com.spbmacademy.courses.R.string.order_details, "order_details")
        binding.txtCoursePriceLabel.text = applicationLevel.getLocalizedString(com.spbmacademy.courses.R.string.course_price, "course_price")
        binding.txtPromoCodeLabel.text = applicationLevel.getLocalizedString(com.spbmacademy.courses.R.string.promo_code, "promo_code")
        binding.txtApplyCode.text = applicationLevel.getLocalizedString(com.spbmacademy.courses.R.string.apply_code, "apply_code")
        binding.txtYouPayLabel.text = applicationLevel.getLocalizedString(com.spbmacademy.courses.R.string.you_pay, "you_pay")
        binding.btnProceed.text = applicationLevel.getLocalizedString(com.spbmacademy.courses.R.string.proceed, "proceed")
        binding.txtEachSubscriptionLabel.text = applicationLevel.getLocalizedString(com.spbmacademy.courses.R.string.each_subscription, "each_subscription")
        binding.txtSetupFeeLabel.text = applicationLevel.getLocalizedString(com.spbmacademy.courses.R.string.set_up_fee_label, "set_up_fee_label")
        binding.txtTrialDaysLabel.text = applicationLevel.getLocalizedString(com.spbmacademy.courses.R.string.trial_days, "trial_days")
    }

    /** A credit code redeemed over the order adds to the wallet: its credits are fetched again for the order. */
    private fun showRedeemCreditCode() {
        binding.txtRedeemCreditCode.visibility = View.VISIBLE
        binding.txtRedeemCreditCode.text = applicationLevel.getLocalizedString(com.spbmacademy.courses.R.string.redeem_credit_code, "redeem_credit_code")
        binding.txtRedeemCreditCode.setOnClickListener {
            val sheet = app.dialogs.RedeemCouponDialog.createInstance()
            sheet.setListener(object : app.dialogs.RedeemCouponDialog.BalanceListener {
                // The new balance is not used here; credits for this order are fetched again.
                override fun onBalanceUpdated(balance: Long) {
                    WalletCreditsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            })
            sheet.show(supportFragmentManager, "redeem_credit_code")
        }
    }

    /**
     * Shows the login prompt with one fixed character range made clickable, coloured and
     * underlined, so the localized text must be long enough to contain that range. Tapping it
     * opens login.
     */
    private fun showWalletLoginPrompt() {
        binding.txtWalletLoginPrompt.visibility = View.VISIBLE
        val promptText = getString(com.spbmacademy.courses.R.string.have_wallet_coins_login_to_apply)
        val ss = SpannableString(promptText)

        ss.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                Analytics2.logWalletLoginClicked()
                val i = Intent(this@OrderDetailsActivity, LoginActivity::class.java)
                i.putExtra("GO_TO_TAB", "ORDER_DETAILS")
                // Requires the launching intent to have extras; they are forwarded to login along
                // with GO_TO_TAB.
                i.putExtras(intent.extras!!)
                startActivity(i)
            }
        }, 19, 24, 0)
        ss.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, us.zoom.videomeetings.R.color.colorPrimary)), 19, 24, 0)
        ss.setSpan(UnderlineSpan(), 19, 24, 0)

        // A ClickableSpan receives taps only when the text view uses LinkMovementMethod.
        binding.txtWalletLoginPrompt.movementMethod = LinkMovementMethod.getInstance()
        binding.txtWalletLoginPrompt.setText(ss, TextView.BufferType.SPANNABLE)
        binding.txtWalletLoginPrompt.isSelected = true
    }

    /**
     * Enables or disables the pay button and switches its tint between the full and the faded
     * primary colour.
     */
    fun setPayButtonEnabled(enabled: Boolean) {
        binding.btnProceed.isEnabled = enabled
        binding.btnProceed.backgroundTintList = ContextCompat.getColorStateList(
            this,
            if (enabled) us.zoom.videomeetings.R.color.colorPrimary else com.spbmacademy.courses.R.color.colorPrimary80)
    }

    /**
     * Summary sheet callback: true pays through Play, false through the configured gateway. Either
     * way, PreTransactionTask records the order first.
     */
    override fun onStateChanged(isValidPayment: Boolean) {
        googlePlayPayment = isValidPayment
        PreTransactionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Logs the start of checkout with the item, category, subtotal, plan type, currency and
     * whether the wallet is on.
     */
    fun trackCheckoutInitiated() {
        val isPackage = shoppingCartOrderEntity.courseType.equals("package")
        val packageId = if (shoppingCartOrderEntity.courseType.equals("package")) itemId else null
        val category = shoppingCartOrderEntity.category
        val totalPrice = shoppingCartOrderEntity.subTotal.toDouble()
        val paymentType = if (shoppingCartOrderEntity.isRecurringCheckoutV2) "recurring" else "otp"
        Analytics2.logCheckoutInitiated(
            itemId,
            isPackage,
            packageId,
            category,
            totalPrice,
            paymentType,
            currencyCode,
            walletEnabled = walletEnabled
        )
    }

    /**
     * Order matters. The binding comes before init, which touches layouts. Labels come before
     * populateCourseUi, which appends to one of them. The enrollment decision comes before
     * handleCheckoutStart, which reads fromLoginRegister. The wallet toggle and part-payment view
     * follow.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE blocks screenshots and screen recording of this window in offline mode.
        if (applicationLevel.isOfflineMode()) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }

        binding = ActivityOrderDetailsBinding.inflate(layoutInflater)

        setContentView(binding.root)

        init()

        setupLabels()

        populateCourseUi()

        bindClickListeners()

        if (liveSession) {
            fromLoginRegister = false
        } else {
            loadEnrollmentStatus()
        }

        handleCheckoutStart()

        setupCreditsToggle()

        setupPartPaymentView()
    }

    /**
     * Ends the Play connection only if setupBilling ran and the client is ready.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (this::billingClient.isInitialized && billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    /**
     * Public entry for applying a code. An empty code continues to the wallet step only while the
     * initial loader is still shown, which is how a missing best code moves the first pass on. A
     * real code reveals the content, is stored, zeroes the wallet credits, and is redeemed after a
     * 500 ms delay.
     */
    fun applyPromoCode(promoCode: String?) {
        if (promoCode.isNullOrEmpty()) {
            if (binding.layoutLoader.loaderView.visibility == View.VISIBLE) {
                proceedPayment()
            }
            return
        }
        CourseNavigator.hideProgress()
        showLoading()

        this.promoCode = promoCode
        CourseNavigator.showProgress(this)

        if (promoCodeEnabled && wallet != null && sessionUtility.isLoggedIn()) {
            clearWalletCredits()
        }

        val mHandler = Handler(Looper.getMainLooper())
        mHandler.postDelayed({
            ApplyPromoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }, 500)
    }

    /**
     * Hides the loader view and reveals the content.
     */
    private fun showLoading() {
        binding.layoutLoader.loaderView.visibility = View.GONE
        binding.layoutContent.visibility = View.VISIBLE
    }

    /**
     * Reads the launching intent and the session into fields before any UI or network step;
     * everything later reads what this sets.
     */
    private fun init() {
        // A missing ITEM extra, or one of another type, makes this cast throw.
        shoppingCartOrderEntity =
            intent.getSerializableExtra("ITEM") as ShoppingCartOrderEntity
        itemJson = shoppingCartOrderEntity.itemJsonObject

        try {
            // A null or malformed itemJson lands in the catch, leaving handling charges off and
            // productId null.
            val obj = JSONObject(itemJson)

            if (!shoppingCartOrderEntity.isRecurringCheckoutV2 && sessionUtility.getBooleanSetting("graphyPG", false)) {
                if (itemJson?.contains("pgChargesLearnerPercent") == true) {
                    pgChargesEnabled = true
                    // optDouble falls back to the built-in default when the field is not a number.
                    pgChargesLearnerPercentage =
                        obj.optDouble("pgChargesLearnerPercent", 2.124)
                }
            }

            // A non-string pid makes the cast throw; the catch below then leaves productId null.
            productId =
                if (obj.has("pid")) obj.get("pid") as String else "p1"
        } catch (e: Exception) {
            e.printStackTrace()
        }

        itemId = shoppingCartOrderEntity.itemId
        itemType = shoppingCartOrderEntity.itemType
        // subTotal must parse as a number.
        totalAmount = shoppingCartOrderEntity.subTotal.toDouble()
        if (shoppingCartOrderEntity.priceWithoutTax != null) {
            priceWithoutTax = shoppingCartOrderEntity.priceWithoutTax.toDouble()
        }
        liveSession = itemType.equals("livesession")
        orderId = AppUtils.generateOrderId()

        // Live sessions take gateway and currency from the intent, not from the session.
        if (liveSession) {
            paymentGateway = intent.getStringExtra("PAYMENT_GATEWAY")
            currencyCode = intent.getStringExtra("currency_code")
            currencySymbol = intent.getStringExtra("CURRENCY_SYMBOL")
                ?: resources.getString(com.spbmacademy.courses.R.string.currency_symbol)
        } else {
            paymentGateway = sessionUtility.paymentGateway
            currencyCode = sessionUtility.currencyCode

            currencySymbol = sessionUtility.currencySymbol
            if (currencySymbol.isEmpty()) {
                currencySymbol =
                    resources.getString(com.spbmacademy.courses.R.string.currency_symbol)
            }
        }

        nonKycWallet = sessionUtility.getBooleanSetting("nonKycWallet", false)

        // Wallet and promo apply only to one-time, non-live orders that are not instalments.
        if (!(shoppingCartOrderEntity.isRecurringCheckoutV2)
            && !liveSession
        ) {
            if (shoppingCartOrderEntity.pricingPlanType != "INSTALMENT") {
                walletEnabled = sessionUtility.isWalletEnabled()
                promoCodeEnabled = sessionUtility.isFeatureEnabled("promoCodeSupport")
            }
        }

        // A membership overrides gateway and currency from the intent and turns wallet and promo
        // off, whatever was set above.
        if (intent.getStringExtra(BundleKeys.membershipId) != null && intent.getStringExtra(
                BundleKeys.membershipId
            )!!.isNotEmpty()
        ) {
            subscription = intent.getParcelableExtra(BundleKeys.subscriptionDetails)
            membershipId = intent.getStringExtra(BundleKeys.membershipId)
            paymentGateway = intent.getStringExtra("PAYMENT_GATEWAY")
            currencyCode = intent.getStringExtra("currency_code")
            currencySymbol = intent.getStringExtra("CURRENCY_SYMBOL")
                ?: resources.getString(com.spbmacademy.courses.R.string.currency_symbol)
            walletEnabled = false
            promoCodeEnabled = false
        }

        // Runs after currencyCode and totalAmount are set, because the analytics bundle reads
        // both.
        trackBeginCheckout()

        // A JSONException while reading traits keeps the fields read so far and leaves the later
        // ones at their defaults.
        if (sessionUtility.isLoggedIn()) {
            try {
                userName = sessionUtility.getTraitString("fname")
                userPhone = sessionUtility.getTraitString("phone")
                userEmail = sessionUtility.useremailWithoutAlias
                gstState = sessionUtility.getTraitString("gstState")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        if (sessionUtility.isCountrySet()) {
            this.countryCode = sessionUtility.country
        }

        // Recurring orders show the subscription layout; one-time live sessions show neither
        // layout.
        if (shoppingCartOrderEntity.isRecurringCheckoutV2) {
            binding.layoutOneTimePayment.visibility = View.GONE
            binding.layoutRecurring.visibility = View.VISIBLE
            setupRecurringView()
        } else {
            if (liveSession) {
                binding.layoutOneTimePayment.visibility = View.GONE
            } else {
                binding.layoutOneTimePayment.visibility = View.VISIBLE
            }
            binding.layoutRecurring.visibility = View.GONE
        }
    }

    /**
     * Public. The Play path needs a non-live, non-membership order, a session and the
     * inAppProductsAvailable setting. Anything else records the order through PreTransactionTask
     * with progress shown.
     */
    fun startCheckout() {
        if (!liveSession && membershipId.isNullOrEmpty() && sessionUtility.isLoggedIn()
            && sessionUtility.getBoolean("inAppProductsAvailable", false)
        ) {
            setupBilling()
            return
        }
        CourseNavigator.showProgress(this)
        PreTransactionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Calls startConnection while tries is at most 3 and connected is false. Each setup callback
     * counts a try, starts the product query on OK, and reports the error when tries reaches 3. A
     * thrown exception is logged and also counts as a try. If connected is still false when the
     * loop ends, a disconnected error is shown.
     */
    fun connectBillingClientRetry() {
        var connected = false
        var tries = 1
        val maxTries = 3
        do {
            try {
                billingClient.startConnection(
                    object : BillingClientStateListener {
                        override fun onBillingServiceDisconnected() {
                            connectBillingClientRetry()
                        }

                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            tries++
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                connected = true
                                startInAppPurchase("${itemId!!}_$productId")
                            } else if (tries == maxTries) {
                                showBillingError(billingResult.responseCode)
                            }
                        }
                    })
            } catch (e: Exception) {
                e.message?.let { AppLogger.logError("OrderDetailsActivity", it) }
                tries++
            }

        } while (tries <= maxTries && !connected)

        if (!connected) {
            showBillingError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
        }
    }


    /**
     * Public; it does nothing while the enrollment check is pending. With no promo, no wallet and
     * no pre-tax price there is nothing to show first, so payment starts and back leaves the
     * screen. Otherwise the coupon step runs.
     */
    fun handleCheckoutStart() {
        if (fromLoginRegister) return
        if (!promoCodeEnabled && !walletEnabled && priceWithoutTax == null) {
            backToSummary = false
            startPaymentFlow()
        } else {
            loadBestCouponOrProceed()
        }
    }

    /**
     * Builds the item bundle used by the gateway intents and logs begin-checkout events. The
     * bundle is always built, but live sessions return before any event is logged.
     */
    private fun trackBeginCheckout() {
        analyticsBundle = Bundle()
        analyticsBundle!!.putString("currency", currencyCode)
        analyticsBundle!!.putInt("quantity", 1)
        analyticsBundle!!.putString("item_id", shoppingCartOrderEntity.itemId)
        analyticsBundle!!.putString("item_name", shoppingCartOrderEntity.itemName)
        analyticsBundle!!.putString("item_category", shoppingCartOrderEntity.category)
        analyticsBundle!!.putDouble("price", totalAmount)

        val itemProperty = JSONArray()

        var analyticsItemProperty: JSONObject? = null
        try {
            analyticsItemProperty = JSONObject()
            analyticsItemProperty.put("courseId", shoppingCartOrderEntity.itemId)
            analyticsItemProperty.put("courseName", shoppingCartOrderEntity.itemName)
            // value is the raw subtotal string; discount compares it with mrp through AppUtils.
            analyticsItemProperty.put("value", shoppingCartOrderEntity.subTotal)
            analyticsItemProperty.put(
                "discount",
                AppUtils.getDiscountPercent(
                    shoppingCartOrderEntity.mrp,
                    shoppingCartOrderEntity.subTotal
                )
            )

            // Only an item with a type is added to the purchase item list; it is labelled package
            // when its type contains package and course otherwise.
            if (shoppingCartOrderEntity.itemType != null) {
                analyticsItemProperty.put(
                    "type",
                    if (!shoppingCartOrderEntity.itemType.contains("package")) "course" else "package"
                )
                itemProperty.put(analyticsItemProperty)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val super_properties = Bundle()
        super_properties.putString("currency", currencyCode)
        val itemsBundle =
            arrayOfNulls<Bundle>(1)
        itemsBundle[0] = analyticsBundle!!
        super_properties.putParcelableArray("items", itemsBundle)
        super_properties.putDouble("value", totalAmount)

        if (itemType.equals("livesession")) {
            return
        }

        // Both of these events carry the same currency, item array and total.
        FirebaseEventLogger.logEvent(this, super_properties, "begin_checkout")

        FirebaseEventLogger.logEvent(this, super_properties, "add_payment_info")

        // Segment events are sent only when Segment is enabled. If the item property failed to
        // build, its text is the string null.
        if (applicationLevel.isSegmentEnabled()) {
            Analytics.with(this).track(
                "begin_checkout",
                Properties().putValue("items", analyticsItemProperty.toString()).putValue("utmSource", "")
            )

            Analytics.with(this).track(
                "purchase_initiated",
                Properties().putValue("items", itemProperty).putValue(
                    "paymentMethod",
                    "Payment Gateway"
                )
            )
        }
    }

    /**
     * From the billing form, back returns to the summary, or closes the screen when checkout
     * skipped the summary. From the summary, back closes the screen.
     */
    override fun onBackPressed() {
        if (binding.layoutBillingDetails.visibility == View.VISIBLE) {
            if (!backToSummary) finish()
            else showProceedPrice()
        } else {
            finish()
            super.onBackPressed()
        }
    }

    /**
     * Redeems promoCode. The worker writes appliedPromo, and success needs status 200 plus a valid
     * flag in the body.
     */
    private inner class ApplyPromoTask :
        AsyncTask<Void, Void, String>() {
        private var so: ApiResponse? = ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE)

        override fun doInBackground(vararg params: Void): String {
            var flag = "false"

            val param = HashMap<String, String>()
            val dataArray = JSONArray()
            try {
                val itemJsonObject = shoppingCartOrderEntity.itemJsonObject
                dataArray.put(JSONObject(itemJsonObject))

                param["itemsData"] = dataArray.toString()
                // The redeem call always gets the undiscounted totalAmount, not the payable
                // amount.
                param["amount"] = totalAmount.toString()
                param["currencyCode"] = currencyCode!!
                // The code goes into the URL path as it stands.
                val url = "new/checkout/promocodes/${promoCode.toString()}/redeem"
                so = ApiClient.post(url, param)
                val gson = Gson()
                appliedPromo = gson.fromJson(
                    so?.body.toString(),
                    AppliedPromoCode::class.java
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (so!!.statusCode == 200) {
                if (appliedPromo?.valid == true) flag = "true"
            }
            return flag
        }

        /**
         * On success it dismisses the sheet, copies the discount, updates the display, shows the
         * best-code dialog once and logs the event. It then goes on to the wallet step, so credits
         * are fetched for the new amount. On failure it only shows an error on the sheet, and only
         * when the sheet is visible.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            CourseNavigator.hideProgress()
            if (result == "true") {
                transactionSheet?.dismiss()
                this@OrderDetailsActivity.promoDiscount = appliedPromo?.discount
                updatePromoDisplay(true, appliedPromo)

                if (promoCode.equals(promoCodeModel?.bestPromoCode)) {
                    if (!promoSheetShown) {
                        promoSheetShown = true
                        val dialog = AppliedPromoCodeDialog.newInstance(appliedPromo!!)
                        dialog?.show(supportFragmentManager, "tag_sheet_transaction_fragment")
                    }
                }

                // One status value marks the server's best code; learner marks a code the user
                // chose.
                val bestPromoAppliedStatus =
                    if (promoCodeModel?.bestPromoCode.equals(promoCode)) "acmeco" else "learner"

                Analytics2.logPromoApplied(
                    bestPromoAppliedStatus,
                    itemId,
                    shoppingCartOrderEntity.courseType.equals("package"),
                    if (shoppingCartOrderEntity.courseType.equals("package")) itemId else null,
                    shoppingCartOrderEntity.category,
                    shoppingCartOrderEntity.subTotal.toDouble(),
                    shoppingCartOrderEntity.subTotal.toDouble() - getPayableAmount(),
                    getPayableAmount(),
                    if (shoppingCartOrderEntity.isRecurringCheckoutV2) "recurring" else "otp",
                    currencyCode,
                    binding.layoutWallet.visibility == View.VISIBLE && binding.checkboxWalletCredits.isChecked
                )
                proceedPayment()
            } else {
                if (transactionSheet != null && transactionSheet!!.isMenuVisible) {
                    transactionSheet?.showError()
                }
            }
        }
    }

    /**
     * Asks for the best coupon per product and keeps this product's entry. A 200 status counts as
     * success even if the map lacks the product.
     */
    inner class BestCouponTask :
        AsyncTask<Void, Void, String>() {
        private var so: ApiResponse? = ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE)
        override fun doInBackground(vararg params: Void): String {
            var flag = "false"
            val param = HashMap<String, String>()
            try {
                param.clear()
                param["courseId"] = itemId!!
                if (countryCode != null) param["countryCode"] = countryCode!!
                param["currencyCode"] = currencyCode!!

                val url = "new/checkout/coupon/best/get"
                so = ApiClient.get(url, param)
                val type =
                    object : TypeToken<Map<String?, PromoCodeModel?>?>() {}.type
                val gson = Gson()
                val map: Map<String?, PromoCodeModel?> =
                    gson.fromJson(so?.body.toString(), type)
                // Map keys are product ids, so productId must match the pid used elsewhere.
                if (map.containsKey(productId)) {
                    promoCodeModel = map[productId]
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (so!!.statusCode == 200) flag = "true"
            return flag
        }

        /**
         * The promo row is shown, reset and given the best code only when a promo is present; a
         * failure or no promo moves on to the wallet step.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            if (result == "true" && promoCodeModel != null && promoCodeModel?.minOnePromoPresent == true) {
                binding.layoutPromoCode.visibility = View.VISIBLE
                updatePromoDisplay(false)
                applyPromoCode(promoCodeModel?.bestPromoCode)
            } else {
                proceedPayment()
            }
        }
    }

    /**
     * Fetches the credits applicable to the current payable amount, so it runs after promo
     * changes. The worker writes wallet, and onPostExecute shows or hides the wallet row and then
     * continues the flow.
     */
    private inner class WalletCreditsTask :
        AsyncTask<Void, Void, String>() {
        private var so: ApiResponse? = ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE)
        override fun doInBackground(vararg params: Void): String {
            var flag = "false"
            val param = HashMap<String, String>()
            try {
                param.clear()
                val dataArray = JSONArray()
                dataArray.put(JSONObject(shoppingCartOrderEntity.itemJsonObject))
                param["items"] = dataArray.toString()
                // This is the payable amount after any promo: a 1000 order with 150 off asks for
                // credits against 850.
                param["amount"] = getPayableAmount().toString()
                param["currencyCode"] = currencyCode!!
                if (countryCode != null) param["countryCode"] = countryCode!!
                val url = "transactions/credits/applicable/get"
                so = ApiClient.get(url, param)
                val gson = Gson()
                wallet = gson.fromJson(
                    so?.body.toString(),
                    Wallet::class.java
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (so!!.statusCode == 200) flag = "true"
            return flag
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            if (result == "true") {
                // Positive credits show the wallet row with the credit value as a deduction and a
                // line giving applicable credits out of the balance. It redraws the totals and
                // continues; the early return keeps the trailing steps from running a second time.
                if (wallet != null && (wallet!!.creditsApplicable ?: 0.0) > 0.0) {
                    binding.checkboxWalletCredits.isClickable = true

                    binding.layoutWallet.visibility = View.VISIBLE

                    binding.checkboxWalletCredits.text = sessionUtility.creditName

                    binding.txtWalletCreditsValue.text =
                        "-$currencySymbol${PriceFormatter.formatPrice(wallet!!.creditsValue)}"

                    var htmlCreditsUsed =
                        "<b>${PriceFormatter.formatPrice(wallet!!.creditsApplicable)}</b>"

                    var htmlWalletBalance =
                        "<b>${PriceFormatter.formatPrice(wallet!!.walletBalance)}</b>"

                    val applicableText =
                        applicationLevel.getLocalizedFormat(
                            com.spbmacademy.courses.R.string.applicable_credit_label,
                            "applicable_credit_label",
                            htmlCreditsUsed, htmlWalletBalance
                        )

                    AppFlags.setHtmlText(binding.txtPendingWallet, applicableText)

                    refreshTotals()

                    loadWalletOrProceed()
                    return
                }
                // Zero credits right after login still show the row, unchecked and unclickable; in
                // other cases the row hides.
                if (intent.getBooleanExtra("is_login", false)) {
                    binding.layoutWallet.visibility = View.VISIBLE
                    binding.checkboxWalletCredits.text = sessionUtility.creditName
                    binding.txtWalletCreditsValue.visibility = View.GONE
                    refreshTotals()
                    // Detaching the listener before unchecking keeps that change from logging a
                    // wallet toggle; setupCreditsToggle attaches it again.
                    binding.checkboxWalletCredits.setOnCheckedChangeListener(null)
                    binding.checkboxWalletCredits.isChecked = false
                    binding.checkboxWalletCredits.isClickable = false
                    setupCreditsToggle()

                    AppFlags.setHtmlText(binding.txtPendingWallet, "<b>0</b> out of <b>0</b> coins applicable")
                } else {
                    binding.layoutWallet.visibility = View.GONE
                }
            } else {
                binding.layoutWallet.visibility = View.GONE
            }
            // Runs in every case except positive credits, which already did both.
            refreshTotals()
            loadWalletOrProceed()
        }
    }

    /**
     * Posts the Play purchase JSON to the server under the same orderId that PreTransactionTask
     * recorded. Success opens the success screen; anything else shows a toast and closes.
     */
    private inner class PurchaseVerifyTask :
        AsyncTask<Void, Void, String>() {
        private var so: ApiResponse? = ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE)
        override fun doInBackground(vararg params: Void): String {
            var flag = "false"
            val param = HashMap<String, String>()
            try {
                param["apiVersion"] = "2"

                // Without a purchase the call still goes out, with only the version parameter.
                if (purchase != null) {
                    purchase?.originalJson?.let {
                        param["payload"] = it
                    }
                }
                val url = "google-play/$orderId/checkout/final"
                so = ApiClient.post(url, param)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (so!!.statusCode == 200) flag = "true"
            return flag
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            CourseNavigator.hideProgress()
            if (result == "true") {
                showPaymentSuccess()
            } else {
                Toast.makeText(
                    applicationContext, applicationLevel.getLocalizedString(
                        com.spbmacademy.courses.R.string.payment_not_verified,
                        "payment_not_verified"
                    ), Toast.LENGTH_LONG
                ).show()
                finish()
            }
        }
    }

    /**
     * Records the order with the server before payment, then launches Play Billing or a gateway.
     * The worker builds the item array, a transaction JSON and form fields. Most steps sit in one
     * try, so an exception there stops filling the request, but the call still goes out.
     */
    private inner class PreTransactionTask :
        AsyncTask<Void, Void, String>() {
        private var productInfo: String? = null
        private var so: ApiResponse? = ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE)

        override fun doInBackground(vararg params: Void): String {

            var flag = "false"
            val request = JSONObject()

            val param = HashMap<String, String>()
            val dataArray = JSONArray()
            try {
                // A null or empty item JSON fails before any request.
                if (itemJson == null) {
                    return flag
                }
                if (itemJson!!.isEmpty()) return flag

                // Package items are expanded with their course list; with storePackages off,
                // nothing is added to the array.
                if (itemType != null && itemType!!.contains("package")) {
                    if (sessionUtility.isFeatureEnabled("storePackages")) {
                        val url = "/packages/$itemId/courses"
                        so = ApiClient.get(url, param)
                        if (so!!.statusCode != 200) return flag

                        // These bodies arrive with status 200 but are treated as failures.
                        if (so!!.body == "Session time out") return flag

                        if (so!!.body == "Auth token do not match") return flag

                        val r = so!!.body
                        val mainObj = JSONObject(r)
                        val courses = mainObj.getJSONArray("data")
                        val item =
                            JSONObject(itemJson)
                        item.put("courses", courses)

                        // Part-payment packages get the direct instalment flag.
                        if (shoppingCartOrderEntity.isActionPartPayment) {
                            item.put("instalmentDirectPaymentFlow", true)
                        }
                        dataArray.put(item)
                    }
                } else {
                    val shoppingCartItem =
                        JSONObject(itemJson)
                    dataArray.put(shoppingCartItem)
                }

                // productInfo is kept on the task for the gateway call in onPostExecute.
                productInfo = buildProductInfo(dataArray)

                request.put("userEmail", userEmail)
                request.put("userPhone", userPhone)
                request.put("userName", userName)
                request.put("userId", applicationLevel.userId)
                request.put("checkoutV2", true)
                request.put("ORDERID", orderId)
                // accumulate adds the array under the items key.
                request.accumulate("items", dataArray)
                request.put("PAYMENTMODE", "NA")
                request.put("TXNID", "NA")
                request.put("RESPCODE", "123456")
                request.put("RESPMSG", "Initiated Payment")
                request.put("CHANNELID", "WAP")
                // The transaction date comes from the device clock.
                request.put(
                    "TXNDATE",
                    SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(Date())
                )
                request.put("orgId", applicationLevel.organisationId)
                request.put("isOrderProcessed", false)
                // Play orders are recorded at the whole Play price from micros, such as 499000000
                // giving 499.0, and without promo or wallet fields.
                if (googlePlayPayment) {
                    val productDetailsPrice =
                        productDetails?.oneTimePurchaseOfferDetails?.priceAmountMicros
                    val indianPrice = (productDetailsPrice!! / 1000000).toString()
                    request.put("paymentGateway", "google-play")
                    request.put("pg", "google-play")
                    request.put("TXNAMOUNT", indianPrice.toDouble())
                } else {
                    request.put("paymentGateway", paymentGateway)
                    request.put("pg", paymentGateway)
                    request.put("TXNAMOUNT", getPayableAmount())
                    // Promo fields are sent only with an applied result and a non-empty code;
                    // totalWOPromo is the undiscounted total as a string.
                    if (null != appliedPromo) {
                        if ((promoCode?.length ?: 0) > 0) {
                            request.put("promocode", promoCode)
                            request.put(
                                "promocodeId",
                                appliedPromo?.id
                            )
                            request.put(
                                "promoDiscount",
                                appliedPromo?.discount
                            )
                            request.put(
                                "totalWOPromo",
                                if (totalAmount > 0) totalAmount.toString() else "0.0"
                            )
                        }
                    }
                    // Credits are sent only while the box is checked and a wallet exists.
                    if (binding.checkboxWalletCredits.isChecked && null != wallet) {
                        request.put("creditsUsed", wallet?.creditsApplicable)
                        request.put("creditsValue", wallet?.creditsValue)
                    }
                }

                if (countryCode != null)
                    request.put("countryCode", countryCode)
                if (currencyCode != null)
                    request.put("currencyCode", currencyCode)

                // Affiliate codes of type lifelong always apply. Others stay valid for days
                // (default 1) after timeStamp: elapsed hours are milliseconds divided by 3600000,
                // so a 7-day code stays valid below 168 hours. An expired code is cleared from the
                // session.
                val affCodeJson = sessionUtility.affiliateCodeJson
                if (affCodeJson.isNotEmpty()) {
                    val affCodeObject = JSONObject(affCodeJson)
                    if (affCodeObject.has("type") && affCodeObject.getString("type")
                            .equals("lifelong", true)
                    ) {
                        request.put("affiliateCode", affCodeObject.getString("affCode"))
                    } else {
                        val validTill = affCodeObject.optInt("days", 1)
                        val findDifference =
                            (System.currentTimeMillis() - affCodeObject.getLong("timeStamp")) / 3600000
                        val isValid = findDifference < (validTill * 24)
                        if (isValid) {
                            request.put("affiliateCode", affCodeObject.getString("affCode"))
                        } else {
                            sessionUtility.clearAffiliateCode()
                        }
                    }
                }

                // Stored UTM fields are copied over, and utmContent then names the product type.
                val utmParams = sessionUtility.utmParams

                if (utmParams.isNotEmpty()) {
                    val utm_params = JSONObject(utmParams)
                    if (utm_params.has("utm_source")) {
                        request.put("utmSource", utm_params.getString("utm_source"))
                    }
                    if (utm_params.has("utm_medium")) {
                        request.put("utmMedium", utm_params.getString("utm_medium"))
                    }
                    if (utm_params.has("utm_campaign")) {
                        request.put("utmCampaign", utm_params.getString("utm_campaign"))
                    }
                    val product = when {
                        liveSession -> "livesession"
                        !membershipId.isNullOrEmpty() -> "membership"
                        else -> "course"
                    }
                    request.put("utmContent", product)
                }

                gstState?.let { nonNullGstState ->
                    if (nonNullGstState.isNotEmpty()) {
                        request.put("placeOfSupply", nonNullGstState)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Reset so that a 200 left over from the package call cannot count as pre-checkout
            // success.
            so = ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE)
            param.clear()
            param["transaction"] = request.toString()
            // A null gateway is sent as the text null.
            param["pg"] = paymentGateway.toString()

            if (shoppingCartOrderEntity.isRecurringCheckoutV2)
                param["allowSub"] = "true"

            param["orderId"] = orderId.toString()

            // Memberships always allow subscriptions and send the plan period.
            if (subscription != null) {
                param["type"] = "membership"
                param["plan"] = subscription!!.subscriptionRecurPeriod!!
                param["allowSub"] = "true"
            }

            param["apiVersion"] = "2"

            try {
                // Part payments use a different endpoint with the same fields.
                so = if (shoppingCartOrderEntity.isActionPartPayment) {
                    ApiClient.post("/pretransactions", param)
                } else {
                    ApiClient.post("new/checkout/precheckout/init", param)
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            if (so!!.statusCode == 200) {
                // Payment-link gateways take paymentLink from the body; parse errors are ignored.
                if (paymentGateway.equals("cashfree", false) || paymentGateway.equals("inicis", false) || nonKycWallet) {
                    try {
                        val response = JSONObject(so?.body.toString())
                        if (response.has("paymentLink"))
                            paymentLink = response.getString("paymentLink")
                    } catch (e: Exception) {
                    }
                }
                flag = "true"
            }
            return flag
        }

        /**
         * Success goes to Play's billing flow or to the gateway activity; failure shows a toast
         * and closes.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            CourseNavigator.hideProgress()
            if (result == "true") {
                if (googlePlayPayment) {
                    launchBillingFlow(productDetails)
                } else {
                    startPaymentGateway(productInfo)
                }
            } else {
                Toast.makeText(
                    this@OrderDetailsActivity,
                    applicationLevel.getLocalizedString(
                        com.spbmacademy.courses.R.string.somethingwentwrong,
                        "somethingwentwrong"
                    ), Toast.LENGTH_LONG
                ).show()
                finish()
            }
        }
    }

    /**
     * Fetches this user's validity for the course. Whatever the result, showEnrollmentOrPayment
     * decides what happens next, and a failed call leaves alreadyEnrolled null.
     */
    private inner class EnrollmentCheckTask :
        AsyncTask<Void, Void, String>() {
        private var response: ApiResponse? = ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE)
        override fun doInBackground(vararg params: Void): String {
            val param = HashMap<String, String>()
            try {
                val url = "users/${applicationLevel.userId}/courses/$itemId/validity"
                response = ApiClient.get(url, param)
                val gson = Gson()
                alreadyEnrolled = gson.fromJson(
                    response?.body.toString(),
                    AlreadyEnrolled::class.java
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The status is returned, but onPostExecute does not branch on it.
            return if (response!!.statusCode == 200) "true" else "false"
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            showEnrollmentOrPayment()
        }
    }
}
