/*
 * Starts checkout for a single BookEntity. handleCheckout first checks that a payment gateway list
 * or the non-KYC wallet setting exists, and refuses recurring items unless the gateways fit the
 * recurring set. It then either goes straight to proceedToPayment or shows a dialog whose login
 * and sign-up buttons open LoginActivity through launchLogin and launchSignUp. proceedToPayment
 * copies the entity into a ShoppingCartOrderEntity and opens one of two checkout screens, chosen
 * by the stored "checkoutV2" flag.
 */
package app.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.OrderDetailsActivity;
import com.galridex.reader.activity.SingleClickCheckoutActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.spbmacademy.courses.R;

public class CheckoutHelper {

    /**
     * Dismisses the dialog, sets the global login-from-checkout flag and opens LoginActivity with
     * the book id as source. IS_CART_READY is passed as the string "false", not a boolean, so the
     * reader must fetch it as a string.
     */
    private static void launchLogin(Context mContext, boolean bookEntityFlag, final BookEntity pEntity, DialogInterface dialog, int which) {
        dialog.dismiss();
        AppUtils.loginFromCheckout = true;
        Intent i = new Intent(mContext, LoginActivity.class);
        i.putExtra("IS_CART_READY", "false");
        i.putExtra("BOOK_ENTITY_FLAG", bookEntityFlag);
        i.putExtra("sourceId", pEntity.getBookId());
        i.putExtra("source", "course");
        mContext.startActivity(i);
    }

    /**
     * Same as launchLogin plus IS_SIGN_UP set to true, which is the only extra that tells the two
     * paths apart.
     */
    private static void launchSignUp(Context mContext, final BookEntity pEntity, boolean bookEntityFlag, DialogInterface dialog, int which) {
        dialog.dismiss();
        AppUtils.loginFromCheckout = true;
        Intent i = new Intent(mContext, LoginActivity.class);
        i.putExtra("IS_SIGN_UP", true);
        i.putExtra("sourceId", pEntity.getBookId());
        i.putExtra("source", "course");
        i.putExtra("IS_CART_READY", "false");
        i.putExtra("BOOK_ENTITY_FLAG", bookEntityFlag);
        mContext.startActivity(i);
    }

    static void proceedToPayment(Context context, BookEntity entity) {
        SessionUtility mAppPreferences = SessionUtility.getInstance(context);

        boolean checkoutV2 = mAppPreferences.getBoolean("checkoutV2", false);

        Log.d("llmlmlmlmlmlm", "proceedToPaymentGateway: " + entity.isActionPartPayment());

        ShoppingCartOrderEntity item = new ShoppingCartOrderEntity();
        item.setItemJsonObject(entity.getBookJsonObject());
        item.setActionPartPayment(entity.isActionPartPayment());
        item.setDiscount(entity.getDiscount());
        item.setItemName(entity.getTitle());
        item.setMrp(entity.getMrp());
        item.setPriceWithoutTax(entity.getPriceWithoutTax());
        item.setSubTotal(entity.getPrice());
        item.setItemId(entity.getBookId());
        item.setItemType(entity.getProductType());
        item.setCourseType(entity.getCourseType());
        item.setThumbnailUrl(entity.getThumbnailUrl());
        item.setPublisher(entity.getPublisher());
        item.setTitle(entity.getTitle());
        item.setCategory(entity.getCategory());
        item.setHasPhysicalGoods(entity.isHasPhysicalGoods());
        item.setTotalPayments(entity.getTotalPayments());
        item.setRecurPeriod(entity.getRecurPeriod());
        item.setPricingPlanType(entity.getPricingPlanType());

        // Trial and setup-fee fields are copied only for recurring V2 items. Only then is the item
        // itself marked recurring, which later picks the "recurring" label for analytics.
        if (entity.isRecurringCheckoutV2()) {
            item.setFreeTrial(entity.isFreeTrial());
            item.setTrialDays(entity.getTrialDays());
            item.setSetupFee(entity.getSetupFee());
            item.setRecurringCheckoutV2(true);
        }

        Intent i;
        if (checkoutV2) {
            i = new Intent(context, OrderDetailsActivity.class);
            i.putExtra("ITEM", item);
            try {
                // Analytics runs only on the V2 path, and package items report the book id as the
                // package id. A price that Double.parseDouble cannot read throws
                // NumberFormatException, which skips the whole analytics call but still lets the
                // screen below open.
                Analytics2.INSTANCE.logPurchase(
                        entity.getBookId(),
                        entity.getCourseType().equals("package"),
                        (entity.getCourseType().equals("package")) ? entity.getBookId() : null,
                        Double.parseDouble(entity.getPrice()),
                        item.isRecurringCheckoutV2() ? "recurring" : "otp",
                        mAppPreferences.getUserId(),
                        null,
                        entity.getProductVariants().size() > 1,
                        mAppPreferences.getUserType(),
                        null,
                        null
                );
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            i = new Intent(context, SingleClickCheckoutActivity.class);
            i.putExtra("ITEM", item);
        }
        context.startActivity(i);
    }

    public static void handleCheckout(BookEntity bookEntity, Context mContext, boolean bookEntityFlag) {
        if (bookEntity == null) {
            return;
        }
        SessionUtility mAppPreferences = SessionUtility.getInstance(mContext);
        String paymentGateways = mAppPreferences.getPaymentGateways();
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        boolean nonKycWallet = mAppPreferences.getBoolean("nonKycWallet", false);

        if (paymentGateways != null && !paymentGateways.isEmpty() || nonKycWallet) {
            // String.contains tests whether the stored list is a piece of "razorpay,stripe", not
            // whether it includes either name: "stripe" or "razorpay,stripe" pass, while
            // "razorpay,paypal" fails.
            if (bookEntity.isRecurringCheckoutV2() && !"razorpay,stripe".contains(paymentGateways)) {
                final String supportEmail = mAppPreferences.getString("supportEmailBCC");
                // Falls back to SupportConfig.supportEmail when no BCC support address is stored.
                String emailForErrorMessage = supportEmail.isEmpty() ? SupportConfig.supportEmail : supportEmail;
                AppUtils.showAlert(mContext, applicationLevel.getLocalizedString(R.string.error, "error"), applicationLevel.getLocalizedFormat(R.string.recurring_pg_missing, "recurring_pg_missing", emailForErrorMessage));
                return;
            }
            // Same substring test against the one-time gateway set: "razorpay,stripe" passes, but
            // "stripe,razorpay" fails because the order differs. Direct checkout skips the test.
            if (mAppPreferences.isDirectCheckout() || "instamojo,razorpay,stripe,cashfree,inicis".contains(paymentGateways)) {
                proceedToPayment(mContext, bookEntity);
            } else {
                // Any other gateway setup asks the user to log in or sign up instead of paying
                // now; cancelling the dialog leaves nothing started.
                new AlertDialog.Builder(mContext)
                        .setTitle(ApplicationLevel.getInstance().getLocalizedString(R.string.add_course_to_library, "add_course_to_library"))
                        .setMessage(ApplicationLevel.getInstance().getLocalizedString(R.string.add_free_item_to_library_message, "add_free_item_to_library_message"))
                        .setCancelable(true)
                        .setNeutralButton(applicationLevel.getLocalizedString(R.string.login, "login"), (dialog, which) -> launchLogin(mContext, bookEntityFlag, bookEntity, dialog, which))
                        .setNegativeButton(applicationLevel.getLocalizedString(R.string.sign_up, "sign_up"), (dialog, which) -> launchSignUp(mContext, bookEntity, bookEntityFlag, dialog, which)).show();
            }
        } else {
            AppUtils.showAlert(mContext, applicationLevel.getLocalizedString(R.string.error, "error"), applicationLevel.getLocalizedString(R.string.pgmissing, "pgmissing"));
        }
    }

    /**
     * Plain alias for handleCheckout with the same arguments.
     */
    public static void checkout(BookEntity bookEntity, Context mContext, boolean bookEntityFlag) {
        handleCheckout(bookEntity, mContext, bookEntityFlag);
    }
}
