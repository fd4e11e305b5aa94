// Stand-in for the payment gateways' SDKs and checkout pages (Razorpay, Stripe, Cashfree, PayU, PayPal,
// Instamojo, ...), which take a learner's card or wallet on a device. No one can pay on this host:
// every checkout ends unpaid. A test may set `payer` to answer a payment.
package gateway;

public final class PaymentGateway {

    /** Takes the payment of a gateway's checkout: the gateway's payment id, or null when nothing was paid. */
    public interface Payer {
        String pay(String gateway, String checkoutReference, double amount);
    }

    public static Payer payer = (gateway, checkoutReference, amount) -> null;

    private PaymentGateway() {
    }

    public static String checkout(String gateway, String checkoutReference, double amount) {
        return payer.pay(gateway, checkoutReference, amount);
    }
}
