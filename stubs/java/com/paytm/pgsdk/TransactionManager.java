// Stand-in for the Paytm All-in-One SDK's TransactionManager, which opens Paytm's payment page for a
// transaction token. No one can pay on this host: the page's answer comes from gateway.PaymentGateway,
// which ends unpaid (TXN_FAILURE) unless a test answers a payment.
package com.paytm.pgsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import gateway.PaymentGateway;

public class TransactionManager {
    private final PaytmOrder order;
    private final PaytmPaymentTransactionCallback callback;

    public TransactionManager(PaytmOrder order, PaytmPaymentTransactionCallback callback) {
        this.order = order;
        this.callback = callback;
    }

    public TransactionManager setAppInvokeEnabled(boolean enabled) {
        return this;
    }

    public TransactionManager setShowPaymentUrl(String url) {
        return this;
    }

    public void startTransaction(Activity activity, int requestCode) {
        String paymentId = PaymentGateway.checkout("paytm", order.txnToken, Double.parseDouble(order.amount));
        Bundle response = new Bundle();
        response.putString("ORDERID", order.orderId);
        response.putString("STATUS", paymentId != null ? "TXN_SUCCESS" : "TXN_FAILURE");
        response.putString("RESPCODE", paymentId != null ? "01" : "227");
        response.putString("RESPMSG", paymentId != null ? "Txn Success" : "Your payment has not been completed");
        if (paymentId != null)
            response.putString("TXNID", paymentId);
        new Handler(Looper.getMainLooper()).post(() -> callback.onTransactionResponse(response));
    }
}
