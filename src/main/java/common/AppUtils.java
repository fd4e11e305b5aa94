package common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.galridex.applicationlevel.ApplicationLevel;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.UUID;

import app.common.SessionUtility;
import tabs.StoreTab;

/**
 * Static helpers shared by the screens: device facts, network state, tabs and links.
 */
public class AppUtils {

    /** Status of an ApiResponse that no request has answered yet. */
    public static final int DEFAULT_STATUS_CODE = 0;
    public static final int DEFAULT_ENCODING = DEFAULT_STATUS_CODE;
    public static final int DEFAULT_RESPONSE_CODE = DEFAULT_STATUS_CODE;
    public static final int DEFAULT_STATUS = DEFAULT_STATUS_CODE;
    public static final int defaultValue = DEFAULT_STATUS_CODE;
    public static final int defaultStatusCode = DEFAULT_STATUS_CODE;
    public static final int defaultMessage = DEFAULT_STATUS_CODE;
    public static final int defaultStatus = DEFAULT_STATUS_CODE;
    public static final int DEFAULT_AGENT = DEFAULT_STATUS_CODE;

    /** Set when a guest leaves a cart (cartRedirect) or a checkout (loginFromCheckout) for the login screen. */
    public static boolean cartRedirect = false;
    public static boolean loginFromCheckout = false;

    public static boolean offlineMode = false;

    /** True while the home screen lives (a login started from it asks it to reload). */
    public static boolean isHomeScreenActive = false;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAppVersion() {
        ApplicationLevel app = ApplicationLevel.getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceCategory(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    /** A device is taken as rooted when an su binary lies on one of the usual paths. */
    public static boolean isDeviceRooted(Context context) {
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"}) {
            if (new File(path).exists())
                return true;
        }
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    public static String getWidevineId() {
        UUID widevine = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
        try {
            MediaDrm drm = new MediaDrm(widevine);
            try {
                byte[] id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
                return Base64.encodeToString(id, Base64.NO_WRAP);
            } finally {
                drm.close();
            }
        } catch (Exception e) {
            return "";
        }
    }

    /** Whether the login screen opens on sign-up: only for organisations that allow it. */
    public static boolean isSignUp(Context context) {
        return SessionUtility.getInstance(context).getBooleanSetting("allowSignUp", false);
    }

    public static String getDefaultTab(Context context) {
        return SessionUtility.getInstance(context).isStoreEnabled() ? StoreTab.STORE.name() : StoreTab.LIBRARY.name();
    }

    /** The tab Home opens on when a screen hands back to it. */
    public static String getHomeTab(Context context) {
        return getDefaultTab(context);
    }

    public static String getCoachingTab(Context context) {
        return StoreTab.LIBRARY.name();
    }

    public static HashMap<String, String> parseQueryParams(String uri) {
        HashMap<String, String> params = new HashMap<>();
        int start = uri.indexOf('?');
        if (start < 0)
            return params;
        for (String pair : uri.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return params;
    }

    public static void openExternalUrl(Context context, String url, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // account

    public static boolean isValidEmail(String email) {
        return utils.AppUtils.isValidEmail(email);
    }

    public static boolean isValidPasswordCharacters(String password) {
        return utils.AppUtils.isValidPassword(password);
    }

    public static android.text.InputFilter getPasswordInputFilter() {
        return utils.AppUtils.getDisableWhiteSpaceInputFilter();
    }

    public static String getVersionName(Context context) {
        return getAppVersion();
    }

    public static void showAlertDialog(Context context, String title, String message) {
        showAlert(context, title, message);
    }

    /** The largest power of two that keeps the decoded image at least reqWidth x reqHeight. */
    public static int calculateInSampleSize(android.graphics.BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
            sampleSize *= 2;
        return sampleSize;
    }

    public static byte[] compressBitmap(android.graphics.Bitmap bitmap, int quality) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /** A list field's choices, after the prompt that stands for no choice. */
    public static java.util.List<String> buildSpinnerItems(String prompt, org.json.JSONArray values) throws org.json.JSONException {
        java.util.List<String> items = new java.util.ArrayList<>();
        items.add(prompt);
        for (int i = 0; i < values.length(); i++)
            items.add(values.getString(i));
        return items;
    }

    /** The screen's action bar: its title and icon, and a back arrow. */
    public static void setupToolbar(android.app.Activity activity, String title, int icon) {
        androidx.appcompat.app.ActionBar bar = activity instanceof androidx.appcompat.app.AppCompatActivity
                ? ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar() : null;
        if (bar == null)
            return;
        bar.setTitle(title);
        bar.setIcon(icon);
        bar.setDisplayHomeAsUpEnabled(true);
    }

    /** Opens links in the browser; null when no app on the device opens a web page. */
    public static LinkOpener getLinkOpener(Context context) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + ApplicationLevel.getInstance().getOrgDomainName()));
        return view.resolveActivity(context.getPackageManager()) != null ? new LinkOpener() : null;
    }

    public static class LinkOpener {
        public void a(Context context, Uri uri) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }

        public void open(Context context, Uri uri) {
            a(context, uri);
        }
    }

    // downloads

    /** Epoch milliseconds in the given SimpleDateFormat pattern, in the device's zone. */
    public static String formatDate(long millis, String format) {
        return new java.text.SimpleDateFormat(format, java.util.Locale.getDefault()).format(new java.util.Date(millis));
    }

    public static String formatTimestamp(long millis, String format) {
        return formatDate(millis, format);
    }

    /** An ISO-8601 instant ("2024-05-01T10:00:00.000Z", a server's "$date") as day, month, year and time. */
    public static String formatDateString(String isoDate) {
        try {
            return formatDate(java.time.Instant.parse(isoDate).toEpochMilli(), "dd/MM/yyyy hh:mm aaa");
        } catch (java.time.format.DateTimeParseException e) {
            return isoDate;
        }
    }

    // screens

    /** The website's reader page of an e-book, by the book's web URL id (BOOK_WEB_URL). */
    public static String getBookReaderUrl(String webUrlId) {
        return "https://" + ApplicationLevel.getInstance().getOrgDomainName() + "/store/eBooks/read/" + Uri.encode(webUrlId);
    }

    /**
     * A store item from the server's JSON (books/description "data" entries, store lists of
     * eBooks, videos, assessments, packages): the fields of a course, and bookType ("fixed", "pdf"
     * or "reflow") and authors.
     */
    public static com.galridex.reader.entities.BookEntity parseBook(org.json.JSONObject json, String productType, String country) {
        com.galridex.reader.entities.BookEntity book = com.galridex.reader.entities.BookEntity.fromCourse(json);
        book.setBookIdExist(json.optString("_id"));
        book.setBookType(json.optString("bookType"));
        book.setAuthor(json.optString("authors"));
        book.setProductType(productType);
        return book;
    }

    // store

    /** The course's page on the organisation's site (COURSE_WEB_URL, added by the caller). */
    public static Intent getWebIntent(Context activity) {
        return new Intent(activity, com.galridex.reader.activity.WebviewActivity.class);
    }

    public static Intent getStoreIntent(android.app.Activity activity) {
        return getWebIntent(activity);
    }

    /** The store's page of a course (COURSE_WEB_URL, added by the caller). */
    public static Intent getCourseDetailIntent(Context activity) {
        return new Intent(activity, com.galridex.reader.activity.StoreBookDetailActivity.class);
    }

    /** A store item of any type from the server's JSON (subFilters "data", wishlist, package contents). */
    public static com.galridex.reader.entities.BookEntity parseCourse(SessionUtility session, org.json.JSONObject json, String country, String language) {
        return com.galridex.reader.entities.BookEntity.fromCourse(json);
    }

    /** A review (courses/{id}/description/reviews/get): its author, stars, text and date. */
    public static com.galridex.reader.entities.ReviewsEntity parseReview(org.json.JSONObject json, java.text.SimpleDateFormat format, boolean mine) {
        java.util.Date date = null;
        try {
            date = format.parse(json.optString("createdAt"));
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        return new com.galridex.reader.entities.ReviewsEntity(json.optString("userName"), json.optInt("rating"),
                json.optString("text"), date, mine);
    }

    /** Home, when the screen was opened from outside the app (a link) rather than from Home. */
    public static boolean shouldOpenHome(android.app.Activity activity) {
        return activity.isTaskRoot();
    }

    public static String getCurrencySymbol(String currencyCode) {
        return currencySymbol(currencyCode);
    }

    /** "INR" gives "₹", "USD" "$"; an unknown code is shown as it is. */
    public static String currencySymbol(String currencyCode) {
        try {
            return java.util.Currency.getInstance(currencyCode).getSymbol(java.util.Locale.forLanguageTag("en-IN"));
        } catch (IllegalArgumentException | NullPointerException e) {
            return currencyCode == null ? "" : currencyCode;
        }
    }

    /** The courses of a subFilters page. */
    public static java.util.ArrayList<com.galridex.reader.entities.BookEntity> parseBooks(SessionUtility session, com.google.gson.JsonArray data) {
        java.util.ArrayList<com.galridex.reader.entities.BookEntity> books = new java.util.ArrayList<>();
        for (int i = 0; data != null && i < data.size(); i++) {
            try {
                books.add(com.galridex.reader.entities.BookEntity.fromCourse(new org.json.JSONObject(data.get(i).toString())));
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        }
        return books;
    }

    public static java.util.ArrayList<com.galridex.reader.entities.BookEntity> parseContinueWatchingResponse(com.google.gson.JsonArray data) {
        return parseBooks(null, data);
    }

    /** The store's offers slider from the organisation's settings (storeOffers: imageUrl and url each). */
    public static java.util.ArrayList<com.galridex.reader.models.StoreOffersItem> getStoreOffers(SessionUtility session) {
        java.util.ArrayList<com.galridex.reader.models.StoreOffersItem> offers = new java.util.ArrayList<>();
        org.json.JSONArray list = session.getStoreOffers();
        for (int i = 0; i < list.length(); i++) {
            org.json.JSONObject offer = list.optJSONObject(i);
            if (offer != null)
                offers.add(new com.galridex.reader.models.StoreOffersItem(offer.optString("imageUrl"), offer.optString("url")));
        }
        return offers;
    }

    public static boolean isTablet(android.app.Activity activity) {
        return (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void openUrl(android.app.Activity activity, String url, boolean newTask) {
        if (activity != null && url != null && !url.isEmpty())
            openExternalUrl(activity, url, newTask);
    }

    // library

    public static final int defaultResponseCode = DEFAULT_STATUS_CODE;

    /** A course of the library (v1/users/circleData/get "data"), its download state from this device's list. */
    public static com.galridex.reader.entities.BookEntity parseBookEntity(SessionUtility session, org.json.JSONObject json, java.util.List<String> excludedIds) {
        com.galridex.reader.entities.BookEntity book = com.galridex.reader.entities.BookEntity.fromCourse(json);
        book.setDonloadStatus(session.getString("device_courses").contains(book.getBookId()) ? "remove" : "download");
        return book;
    }

    /** A course whose contents are never downloaded (packages and live-only courses). */
    public static boolean isOnlineOnlyCourse(String courseType) {
        return "package".equalsIgnoreCase(courseType) || "live".equalsIgnoreCase(courseType);
    }

    /** A course opened as a sample (its free preview). */
    public static boolean isCourseTypeSample(String courseType) {
        return "sample".equalsIgnoreCase(courseType);
    }

    /** A course that runs on watch time has expired when it has no seconds left. */
    public static boolean isCourseExpired(Context context, String courseId, int secondsLeft) {
        return secondsLeft <= 0;
    }

    public static void showAlert(Context context, String title, String message) {
        new android.app.AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** The course's checkout on the organisation's site (COURSE_WEB_URL and the instalment plan, added by the caller). */
    public static Intent getPaymentIntent(Context context) {
        return new Intent(context, com.galridex.reader.activity.WebviewActivity.class);
    }

    /** Whole days from the date until the time (epoch milliseconds); negative once it has passed. */
    public static long getDaysBetween(java.util.Date from, long until) {
        return java.util.concurrent.TimeUnit.MILLISECONDS.toDays(until - from.getTime());
    }

    public static void setDrawableTint(android.widget.TextView view, int colorRes) {
        androidx.core.widget.TextViewCompat.setCompoundDrawableTintList(view,
                android.content.res.ColorStateList.valueOf(view.getContext().getColor(colorRes)));
    }

    /** A cover from the organisation's site ("/s/..." paths are on its domain). */
    public static void loadImage(android.widget.ImageView view, String url) {
        if (url == null || url.isEmpty())
            return;
        String full = url.startsWith("/") ? "https://" + ApplicationLevel.getInstance().getOrgDomainName() + url : url;
        com.bumptech.glide.Glide.with(view.getContext()).load(full).into(view);
    }

    /** The session is no longer valid on the server: logs out to the login screen. */
    public static void handleAuthTokenMismatch(Context context) {
        logout(context);
    }

    /** Ends the session on this device (stored and in memory) and opens the login screen as a new task. */
    public static void logout(Context context) {
        SessionUtility.getInstance(context).clearSession();
        ApplicationLevel app = ApplicationLevel.getInstance();
        app.setUserId("");
        app.setSessionAuthToken("");
        app.setSessionMicroToken("");
        Intent login = new Intent(context, com.galridex.reader.onboarding.activities.LoginActivity.class);
        login.putExtra("IS_CART_READY", "false");
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(login);
    }

    // course table of contents

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Whether the app holds all the permissions. Writing to external storage needs none from
     * Android 10 on: downloads go to the app's own folder there.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (permission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                continue;
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    // readers

    /** The book as the store describes it (books/description "data"). */
    public static com.galridex.reader.entities.BookEntity getProductInfo(org.json.JSONObject description, String productType, String country) {
        return parseBook(description, productType, country);
    }

    public static void handleSessionExpired(android.app.Activity activity) {
        logout(activity);
    }

    /** A server date read with the format, shown as "dd MMM yyyy"; as it came when it can not be read. */
    public static String formatDate(String date, java.text.SimpleDateFormat format) {
        try {
            return new java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.getDefault()).format(format.parse(date));
        } catch (java.text.ParseException e) {
            return date;
        }
    }
}
