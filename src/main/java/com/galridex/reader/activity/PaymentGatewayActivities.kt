package com.galridex.reader.activity

/* The order screen's gateways that hand the order over through BasePaymentActivity, each by its backend name. */

/** PayU under the product the organisation sells through ("payubiz" or "payumoney"), the name its orders record. */
class PayuActivity : BasePaymentActivity() { override fun gateway(): String = app.common.SessionUtility.getInstance(this).paymentGateway }

class RazorPayActivity : BasePaymentActivity() { override fun gateway() = "razorpay" }

class CashfreeActivity : BasePaymentActivity() { override fun gateway() = "cashfree" }

class InicisPgActivity : BasePaymentActivity() { override fun gateway() = "inicis" }

class InstamojoPayActivity : BasePaymentActivity() { override fun gateway() = "instamojo" }

class PayPalActivity : BasePaymentActivity() { override fun gateway() = "paypal" }

class TrackAndPayActivity : BasePaymentActivity() { override fun gateway() = "traknpay" }

class StripeActivity : BasePaymentActivity() { override fun gateway() = "stripe" }

class XenditActivity : BasePaymentActivity() { override fun gateway() = "xendit" }

class ShurjoPayActivity : BasePaymentActivity() { override fun gateway() = "shurjopay" }

class EsevaActivity : BasePaymentActivity() { override fun gateway() = "esewa" }

class FedaPayActivity : BasePaymentActivity() { override fun gateway() = "fedapay" }

class SslCommerzActivity : BasePaymentActivity() { override fun gateway() = "sslcommerz" }

class CcAvenueActivity : BasePaymentActivity() { override fun gateway() = "ccavenue" }
