/*
 * Cart entry points for store items: adding a book or course, the store overflow menu, opening the
 * shared order dialog and starting checkout. addToCart splits on price: items priced "0" go
 * straight to the library for logged-in users or trigger a login/sign-up prompt, while paid items
 * go into the OrderDialogFragment cart and are logged to the analytics trackers. The overflow
 * menu's buy item leads back into addToCart. Both the login path and proceedToCheckout's
 * logged-out path set the static AppUtils.cartRedirect flag before opening LoginActivity.
 */
package app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ProductVariantOld;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.entities.ValidityVariantOld;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.spbmacademy.courses.R;

import app.dialogs.OrderDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

import w7.o_2;

/**
 * Reusable utility for common cart operations, including add-to-cart,
 * overflow menu, and checkout logic.
 */
public class CartHelper {

    /**
     * Adds a book to the cart or library, depending on pricing and login status.
     *
     * @param book        The selected book/course entity.
     * @param context     The context (usually an Activity or Fragment).
     * @param fromSampler Passed to the login screen as BOOK_ENTITY_FLAG.
     */
    public static void
    addToCart(BookEntity book,
              final Context context,
              boolean fromSampler) {
        // A null book returns silently, with no dialog, log or navigation.
        if (book == null) {
            return;
        }
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        // The free check compares strings exactly, so "0" counts as free but "0.0" or "0.00" take
        // the paid path; either price or mrp being "0" is enough.
        if (book.getPrice().equals("0") || book.getMrp().equals("0")) {
            if (SessionUtility
                    .getInstance(context)
                    .isLoggedIn()) {
                String action;
                // The action string follows the product type; "courses" and any unrecognised type
                // both fall to the default "addCourse".
                switch (book.getProductType()) {
                    case "eBooks":
                        action = "addBook";
                        break;
                    case "assessments":
                        action = "addAssessment";
                        break;
                    case "videos":
                        action = "addVideo";
                        break;
                    case "packages":
                        action = "addPackage";
                        break;
                    default:
                        action = "addCourse";
                }
                // The boolean argument is true exactly when the app-level session id is null or
                // empty, and false otherwise.
                if (appLevel.getSessionId() != null &&
                        !appLevel.getSessionId().isEmpty()) {
                    new ConsumerPeerInfo(context,
                            false,
                            book,
                            action)
                            .execute();
                } else {
                    new ConsumerPeerInfo(context,
                            true,
                            book,
                            action)
                            .execute();
                }
                // The trial event is logged with the session currency whichever session-id branch
                // ran above.
                logStartTrialEvent(context,
                        SessionUtility
                                .getInstance(context)
                                .getCurrencyCode(),
                        book.getBookId());
            } else {
                String message;
                // An unrecognised product type leaves an empty title, but the dialog is still
                // shown with its message and both buttons.
                switch (book.getProductType()) {
                    case "eBooks":
                        message = appLevel.getLocalizedString(R.string.add_book_to_library, "add_book_to_library");
                        break;
                    case "assessments":
                        message = appLevel.getLocalizedString(R.string.add_test_to_library, "add_test_to_library");
                        break;
                    case "videos":
                        message = appLevel.getLocalizedString(R.string.add_video_to_library, "add_video_to_library");
                        break;
                    case "packages":
                        message = appLevel.getLocalizedString(R.string.add_package_to_library, "add_package_to_library");
                        break;
                    case "courses":
                        message = appLevel.getLocalizedString(R.string.add_course_to_library, "add_course_to_library");
                        break;
                    default:
                        message = "";
                }
                // The neutral button leads to login and the negative button to sign-up; both
                // dismiss the dialog and open LoginActivity.
                new AlertDialog.Builder(context)
                        .setTitle(message)
                        .setMessage(appLevel.getLocalizedString(R.string.add_free_item_to_library_message, "add_free_item_to_library_message"))
                        .setCancelable(true)
                        .setNeutralButton(appLevel.getLocalizedString(R.string.login, "login"), (dialog, which) -> startLogin(context, book, fromSampler, dialog, which)).setNegativeButton(appLevel.getLocalizedString(R.string.sign_up, "sign_up"), (dialog, which) -> startSignUp(context, book, fromSampler, dialog, which)).show();
            }
            // Returning here keeps free items out of the order dialog cart.
            return;
        }
        // The order dialog is a shared instance; if it is already attached, the call stops, so the
        // item is neither added nor logged and the dialog is not shown a second time.
        OrderDialogFragment orderDialogFragment = OrderDialogFragment.getInstance();
        if (orderDialogFragment.isAdded()) {
            return;
        }
        String currency = SessionUtility.getInstance(context).getCurrencyCode();
        if (!orderDialogFragment.isCartEmpty()) {
            // itemAvailable stays true while no cart item id equals the book id, meaning the book
            // is not yet in the cart.
            boolean itemAvailable = true;
            for (ShoppingCartOrderEntity eachItem : orderDialogFragment.getCartItems()) {
                if (eachItem.getItemId().equals(book.getBookId())) {
                    itemAvailable = false;
                    break;
                }
            }
            // Example: the cart holds item "B1" and book "B1" is chosen again, so nothing is added
            // or logged; pricing plans appear only when the book has v2 pricing plans, and the
            // dialog is shown below either way.
            if (!itemAvailable) {
                if (book.isHasPricingPlanV2()) {
                    orderDialogFragment.showPricingPlans(book);
                }
            } else {
                orderDialogFragment.addItem(book);
                // Both log calls parse the price string as a double, so a non-numeric price throws
                // NumberFormatException after the item has already been added.
                logAddToCartAnalytics(context, currency, book);
                logAddToCartEvent(context, currency, Double.parseDouble(book.getPrice()), book.getBookId());
            }
        } else {
            // With an empty cart there is nothing to scan for duplicates, so the item is added and
            // logged directly.
            orderDialogFragment.addItem(book);
            logAddToCartAnalytics(context, currency, book);
            logAddToCartEvent(context, currency, Double.parseDouble(book.getPrice()), book.getBookId());
        }
        // The context must be a FragmentActivity for this cast to succeed; the tag matches the one
        // used by showOrderDialog.
        orderDialogFragment
                .show(
                        ((FragmentActivity)
                                context)
                                .getSupportFragmentManager(),
                        "Order Dialog Fragment");
    }

    /**
     * Dismisses the prompt, sets the static AppUtils.cartRedirect flag (which stays true until
     * other code resets it) and opens LoginActivity with the book id as source.
     */
    private static void startLogin(Context context, BookEntity book, boolean fromSampler, DialogInterface dialog, int which) {
        dialog.dismiss();
        AppUtils.cartRedirect = true;
        Intent loginIntent = new Intent(context, LoginActivity.class);
        loginIntent.putExtra("sourceId", book.getBookId());
        loginIntent.putExtra("source", "course");
        // IS_CART_READY is sent as the String "false", not a boolean, so the receiver has to read
        // it as a string.
        loginIntent.putExtra("IS_CART_READY", "false");
        loginIntent.putExtra("BOOK_ENTITY_FLAG", fromSampler);
        // The course web URL is added only when the call came through the sampler flag.
        if (fromSampler) {
            loginIntent.putExtra("COURSE_WEB_URL", book.getWebUrlId());
        }
        context.startActivity(loginIntent);
    }

    /**
     * Starts sign-up flow and redirects to LoginActivity.
     */
    private static void startSignUp(Context context, BookEntity book, boolean fromSampler, DialogInterface dialog, int which) {
        dialog.dismiss();
        AppUtils.cartRedirect = true;
        Intent signUpIntent = new Intent(context, LoginActivity.class);
        signUpIntent.putExtra("sourceId", book.getBookId());
        signUpIntent.putExtra("source", "course");
        // IS_SIGN_UP, with its value taken from AppUtils.isSignUp, is the only extra that differs
        // from startLogin.
        signUpIntent.putExtra("IS_SIGN_UP", AppUtils.isSignUp(context));
        signUpIntent.putExtra("IS_CART_READY", "false");
        signUpIntent.putExtra("BOOK_ENTITY_FLAG", fromSampler);
        if (fromSampler) {
            signUpIntent.putExtra("COURSE_WEB_URL", book.getWebUrlId());
        }
        context.startActivity(signUpIntent);
    }

    /**
     * Handles menu item click in overflow menu.
     *
     * @param book        The book.
     * @param context     The context.
     * @param flag        Source flag.
     * @param menuItem    Menu item clicked.
     * @return always false.
     */
    private static boolean onOverflowItemClick(BookEntity book, Context context, boolean flag, final MenuItem menuItem) {
        // Only the buy item is handled. The context must be an Activity, and invalidateOptionsMenu
        // asks it to rebuild its options menu after the cart change.
        if (menuItem.getItemId() == R.id.menu_store_buy) {
            addToCart(book, context, flag);
            ((Activity) context).invalidateOptionsMenu();
        }
        // Returning false tells PopupMenu the click was not consumed.
        return false;
    }

    /**
     * Logs the "fb_mobile_add_to_cart" app event.
     */
    private static void logAddToCartEvent(Context context, String currency, double totalPrice, String contentId) {
        o_2 facebookEventsLogger = o_2.f(context);
        // Parameters carry the content id, a fixed "Product" type and the currency; the price
        // travels separately as the event value.
        Bundle parameters = new Bundle();
        parameters.putString("fb_content_id", contentId);
        parameters.putString("fb_content_type", "Product");
        parameters.putString("fb_currency", currency);
        facebookEventsLogger.c("fb_mobile_add_to_cart", totalPrice, parameters);
    }

    /**
     * Logs "add to cart" event in the analytics trackers and, when enabled, in Segment.
     */
    private static void logAddToCartAnalytics(Context context, String currency, BookEntity book) {
        // One product bundle is built once, with quantity fixed at 1, and reused for every tracker
        // below.
        Bundle productBundle = new Bundle();
        productBundle.putString("item_id", book.getBookId());
        productBundle.putString("item_name", book.getTitle());
        productBundle.putString("item_category", book.getCategory());
        productBundle.putDouble("price", Double.parseDouble(book.getPrice()));
        productBundle.putString("currency", currency);
        productBundle.putInt("quantity", 1);
        Bundle[] productArray = {productBundle};
        // The value is passed as the string of the parsed double, so a price of "499" is sent as
        // "499.0".
        Analytics2.INSTANCE.trackProducts(productArray, currency, String.valueOf(Double.parseDouble(book.getPrice())), null, null, Analytics2.AnalyticsProvider.INSTANCE.getId());
        Bundle eventBundle = new Bundle();
        eventBundle.putString("currency", currency);
        // The items array wraps the same bundle instance that was passed to trackProducts.
        eventBundle.putParcelableArray("items", new Bundle[]{productBundle});
        eventBundle.putDouble("value", Double.parseDouble(book.getPrice()));
        MeetingFlags.logEvent(context, eventBundle, "add_to_cart");
        // Segment receives the raw price string instead of the parsed double, and an empty
        // utmSource.
        if (ApplicationLevel.getInstance().isSegmentEnabled()) {
            Analytics.with(context)
                    .track("add_to_cart", new Properties()
                            .putValue("courseId", book.getBookId())
                            .putValue("courseName", book.getTitle())
                            .putValue("value", book.getPrice())
                            .putValue("utmSource", ""));
        }
    }

    /**
     * Logs the "StartTrial" app event.
     */
    private static void logStartTrialEvent(Context context, String currency, String contentId) {
        o_2 facebookEventsLogger = o_2.f(context);
        Bundle parameters = new Bundle();
        parameters.putString("fb_content_id", contentId);
        parameters.putString("fb_content_type", "Product");
        parameters.putString("fb_currency", currency);
        // The value is fixed at 0.0 because this event is fired only for items that went down
        // addToCart's free path.
        facebookEventsLogger.c("StartTrial", 0.0, parameters);
    }

    /**
     * Displays an overflow menu for the given book with Buy/Add options.
     *
     * @param book        The book or product.
     * @param context     The application context.
     * @param boolEntityFlag Custom flag indicating origin or extra logic.
     * @param anchor      The view to anchor the popup menu.
     * @param currency    Currency code to display.
     */
    public static void showOverflowMenu(BookEntity book,
                                         Context context,
                                         boolean boolEntityFlag,
                                         View anchor,
                                         String currency) {
        PopupMenu popup = new PopupMenu(context, anchor, Gravity.CENTER);
        popup.getMenuInflater().inflate(R.menu.overflow_menu_store,
                popup.getMenu());
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        // This test is the exact inverse of addToCart's free check. It retitles the first item of
        // overflow_menu_store, so that item must be the buy entry: with price "499" the buy label
        // is formatted with the currency and "499", while a "0" price or mrp shows the add-to-cart
        // label.
        if (!book.getPrice().equals("0") && !book.getMrp().equals("0")) {
            popup.getMenu().getItem(0).setTitle(appLevel.getLocalizedFormat(R.string.buy_button_lable, "buy_button_lable", currency, book.getPrice()));
        } else {
            popup.getMenu().getItem(0).setTitle(
                    appLevel.getLocalizedString(R.string.add_to_cart, "add_to_cart"));
        }
        popup.show();
        // The listener is attached after show, and clicks forward boolEntityFlag as addToCart's
        // fromSampler argument.
        popup.setOnMenuItemClickListener(
                item -> onOverflowItemClick(
                        book, context, boolEntityFlag,
                        item));
    }

    /**
     * Opens the order dialog fragment for a given activity.
     *
     * @param activity The AppCompatActivity context.
     */
    public static void showOrderDialog(AppCompatActivity activity) {
        // Unlike addToCart, this does not check whether the shared dialog is already added before
        // showing it.
        OrderDialogFragment orderDialog = OrderDialogFragment.getInstance();
        orderDialog
                .show(
                        activity.getSupportFragmentManager(),
                        "Order Dialog Fragment");
    }

    /**
     * Opens BillingDetailsActivity with the first validity variant applied when
     * the user is logged in, otherwise prompts login.
     *
     * @param context  The context.
     * @param book     The book/product.
     */
    public static void proceedToCheckout(Context context,
                                         BookEntity book) {
        // When logged in, the book is repriced from its first product variant and first validity
        // variant and then passed to BillingDetailsActivity; otherwise a toast is shown and
        // LoginActivity is opened.
        Intent intent;
        if (SessionUtility
                .getInstance(context)
                .isLoggedIn()) {
            // Both variant lists must be non-empty, because only index 0 is read.
            ProductVariantOld productVariant =
                    book
                    .getProductVariants()
                    .get(0);
            ValidityVariantOld validityVariant =
                    productVariant
                    .getValidityVariants()
                    .get(0);
            JSONObject jsonObject;
            try {
                // The stored book JSON is overlaid with the chosen variant. Example: validity
                // price "499" and mrp "999" give price 499.0, mrp 999.0, pid, vid and a
                // description such as "<productType> | <label>".
                jsonObject = new JSONObject(book.getBookJsonObject());
                jsonObject.put("price",
                        Double.parseDouble(validityVariant.getPrice()));
                jsonObject.put("mrp",
                        Double.parseDouble(validityVariant.getMrp()));
                jsonObject.put("pid",
                        productVariant.getId());
                jsonObject.put("vid",
                        validityVariant.getId());
                jsonObject.put("description", productVariant.getProductType() + " | " + validityVariant.getLabel());
            } catch (JSONException e) {
                // On a JSONException the JSON falls back to an empty object, so the book's JSON
                // string becomes "{}" while the field updates below still apply.
                jsonObject = new JSONObject();
                e.printStackTrace();
            }
            // The passed book is mutated in place, so the caller's object also carries the
            // variant's price, mrp and discount afterwards.
            book.setPrice(validityVariant.getPrice());
            book.setMrp(validityVariant.getMrp());
            book.setDiscount(validityVariant.getDiscount());
            book.setBookJsonObject(jsonObject.toString());
            if (validityVariant.isFreeTrial()) {
                book.setFreeTrial(true);
                book.setTrialDays(validityVariant.getTrialDays());
            } else {
                // Trial days are reset to 0 for non-trial variants, so a value from an earlier
                // variant does not carry over.
                book.setFreeTrial(false);
                book.setTrialDays(0);
            }
            book.setSetupFee(validityVariant.getSetupFee() != null
                    ? validityVariant.getSetupFee()
                    : null);
            // A null priceWithoutTax leaves the book's previous value in place.
            if (validityVariant.getPriceWithoutTax() != null) {
                book.setPriceWithoutTax(validityVariant.getPriceWithoutTax());
            }
            intent =
                    new Intent(
                            context,
                            BillingDetailsActivity.class);
            intent.putExtra("ITEM", book);
        } else {
            Toast
                    .makeText(
                            context,
                            ApplicationLevel.getInstance().getLocalizedString(R.string.login_alert_on_checkout, "login_alert_on_checkout"),
                            Toast.LENGTH_LONG)
                    .show();
            // The logged-out path sends the same source extras as startLogin, but without
            // BOOK_ENTITY_FLAG or a course web URL.
            intent =
                    new Intent(
                            context,
                            LoginActivity.class);
            intent.putExtra("IS_CART_READY", "false");
            intent.putExtra("sourceId", book.getBookId());
            intent.putExtra("source", "course");
            AppUtils.cartRedirect = true;
        }
        // Whichever intent was built is started from the given context.
        context.startActivity(intent);
    }
}
