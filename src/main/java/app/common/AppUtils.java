package app.common;

import android.content.Context;

/**
 * The helpers of common.AppUtils under the name this package's callers use, and the checkout's.
 */
public class AppUtils extends common.AppUtils {

    /** To two decimals: 83.3333 is 83.33. */
    public static double roundOff(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** A new order's id, unique to this device and moment ("OD" + time + 4 random digits). */
    public static String generateOrderId() {
        return "OD" + System.currentTimeMillis() + String.format(java.util.Locale.US, "%04d", new java.util.Random().nextInt(10000));
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** The discount of price on mrp in whole percent (mrp 1000, price 800: 20); 0 when either is not a number. */
    public static int getDiscountPercent(String mrp, String price) {
        try {
            double full = Double.parseDouble(mrp);
            return full <= 0 ? 0 : (int) Math.round((full - Double.parseDouble(price)) / full * 100);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /** The visitor's country as a region code ("IN"), for phone number pickers; the device's when the country check named none. */
    public static String getCountryCode(Context context) {
        String country = SessionUtility.getInstance(context).getCountry();
        return country.isEmpty() ? java.util.Locale.getDefault().getCountry() : country;
    }
}
