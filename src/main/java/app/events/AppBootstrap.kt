package app.events

import android.content.Context
import android.os.Bundle

/** App events (the ads platform's install and purchase funnel), logged through its SDK's event logger. */
class AppBootstrap private constructor(private val context: Context) {

    companion object {
        @JvmStatic
        fun get(context: Context) = AppBootstrap(context)
    }

    /** An event of an order, with its parameters; the order's id goes with them. */
    fun logEvent(event: String, orderId: String?, parameters: Bundle) {
        parameters.putString("fb_order_id", orderId)
        w7.o_2.f(context).c(event, 0.0, parameters)
    }
}
