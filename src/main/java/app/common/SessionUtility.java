package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The app's session and settings store: login session, the organisation's settings as served by
 * organizations/domainName, and small flags, all kept in one SharedPreferences file.
 */
public class SessionUtility {

    private static final String PREFS = "session";
    private static SessionUtility instance;
    private final SharedPreferences prefs;
    private final Context context;

    private SessionUtility(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized SessionUtility getInstance(Context context) {
        if (instance == null)
            instance = new SessionUtility(context);
        return instance;
    }

    /** A stored value; a key never stored falls back to the organisation's setting of that name. */
    public String getString(String key) {
        String value = prefs.getString(key, "");
        return value.isEmpty() && !prefs.contains(key) ? orgSetting(key) : value;
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** A flag of this device, else the organisation's setting of that name (checkoutV2, courseRatings...). */
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.contains(key) ? prefs.getBoolean(key, defaultValue) : getBooleanSetting(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public String getStringPref(String key) {
        return getString(key);
    }

    public boolean getBooleanPref(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private JSONObject json(String key) {
        try {
            String value = prefs.getString(key, "");
            return value.isEmpty() ? new JSONObject() : new JSONObject(value);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    // settings of this device

    public String getSetting(String key) {
        return getString("setting_" + key);
    }

    public void saveSetting(String key, String value) {
        putString("setting_" + key, value);
    }

    // organisation settings

    private JSONObject org() {
        return json("org_config");
    }

    /**
     * Stores the organisation's settings and the app version that read them. Returns true when
     * none were stored before.
     */
    public boolean applyOrgConfig(String body, int appVersionCode) throws JSONException {
        JSONObject config = new JSONObject(body);
        boolean firstTime = getString("org_config").isEmpty();
        putString("org_config", config.toString());
        putString("organisation_id", config.getString("_id"));
        prefs.edit().putInt("version_code", appVersionCode).apply();
        return firstTime;
    }

    /** The organisation's setting or config value of that name; "" when it has none. */
    private String orgSetting(String key) {
        JSONObject settings = org().optJSONObject("settings");
        String value = settings != null ? settings.optString(key) : "";
        return value.isEmpty() ? getConfigValue(key) : value;
    }

    public String getOrgString(String key) {
        return orgSetting(key);
    }

    public String getSalt() {
        return org().optString("_id");
    }

    public String getOrgDomainName() {
        return org().optString("domainName");
    }

    public String getDomainName() {
        return getOrgDomainName();
    }

    public String getAppSecret() {
        return org().optString("appSecret");
    }

    public String getSiteType() {
        return org().optString("siteType");
    }

    public boolean isCoachingSite() {
        return org().optBoolean("coachingSite");
    }

    public boolean isStoreEnabled() {
        return org().optBoolean("storeEnabled", true);
    }

    public boolean isFeatureEnabled(String feature) {
        return org().optJSONObject("features") != null && org().optJSONObject("features").optBoolean(feature);
    }

    public boolean getBooleanSetting(String key, boolean defaultValue) {
        JSONObject settings = org().optJSONObject("settings");
        return settings != null ? settings.optBoolean(key, defaultValue) : defaultValue;
    }

    public boolean getSsoEnabled(String key, boolean defaultValue) {
        return getBooleanSetting(key, defaultValue);
    }

    /** The organisation's server takes the v2 calls (v2 coupon codes, credit codes). */
    public boolean useV2Api() {
        return getBooleanSetting("v2Api", false);
    }

    /** Password resets go through users/resetPassword/v2. */
    public boolean isV2ResetEnabled() {
        return getBooleanSetting("v2Reset", false);
    }

    public String getConfigValue(String key) {
        JSONObject config = org().optJSONObject("config");
        return config != null ? config.optString(key) : "";
    }

    public String getConfigValue(String key, String field) {
        JSONObject config = org().optJSONObject("config");
        JSONObject value = config != null ? config.optJSONObject(key) : null;
        return value != null ? value.optString(field) : "";
    }

    public boolean getUiConfigFlag(String group, String key, boolean defaultValue) {
        JSONObject ui = org().optJSONObject("uiConfig");
        JSONObject values = ui != null ? ui.optJSONObject(group) : null;
        return values != null ? values.optBoolean(key, defaultValue) : defaultValue;
    }

    public String getFirebaseConfig() {
        JSONObject firebase = org().optJSONObject("firebaseConfig");
        return firebase != null ? firebase.toString() : "{}";
    }

    public Map<String, String> getTranslations(String language) {
        Map<String, String> translations = new HashMap<>();
        JSONObject all = org().optJSONObject("translations");
        JSONObject values = all != null ? all.optJSONObject(language) : null;
        if (values != null) {
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                translations.put(key, values.optString(key));
            }
        }
        return translations;
    }

    public boolean needsCountryLookup() {
        return org().optBoolean("countryLookup") && getString("country_info").isEmpty();
    }

    public void saveCountryInfo(String body) {
        putString("country_info", body);
    }

    /** The organisation asks for another language than the one the app runs in. */
    public boolean needsRestart(Context context) {
        String language = org().optString("language");
        if (language.isEmpty() || language.equals(LocaleHelper.getLanguage(context)))
            return false;
        LocaleHelper.setLocale(context, language);
        return true;
    }

    public boolean hasCompletedSetup() {
        return getStoredVersionCode() > 0;
    }

    public int getStoredVersionCode() {
        return prefs.getInt("version_code", 0);
    }

    /** Drops what the last organisation check stored, before a new one on first launch or update. */
    public void resetState() {
        prefs.edit().remove("org_config").remove("login_error").apply();
    }

    public void setFirstLaunch(boolean value) {
        putBoolean("first_launch", value);
    }

    public void setFirstSession(boolean value) {
        putBoolean("first_session", value);
    }

    public void setFirstOpen(boolean value) {
        putBoolean("first_open", value);
    }

    public String getWelcomeFlag() {
        return getString("welcome_flag");
    }

    public void setIntegrityVerified() {
        putBoolean("integrity_verified", true);
    }

    public boolean isDeviceBlocked() {
        return json("user_json").optBoolean("deviceBlocked");
    }

    public boolean isReferrerFlow() {
        return !getString("refer_code").isEmpty();
    }

    public void saveReferCode(String referCode) {
        putString("refer_code", referCode);
    }

    public String getPushToken() {
        return getString("fcm_token");
    }

    public String getFcmToken() {
        return getPushToken();
    }

    public void saveFcmToken(String token) {
        putString("fcm_token", token);
    }

    public boolean isResumeDownloadPending() {
        return getBoolean("resume_download_pending", false);
    }

    public void setResumeDownloadPending(boolean pending) {
        putBoolean("resume_download_pending", pending);
    }

    /** A cart kept while the user signs up from a checkout (a JSON object of its extras); null when there is none. */
    public Bundle getCartBundle() {
        if (getString("cart_bundle").isEmpty())
            return null;
        JSONObject saved = json("cart_bundle");
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, saved.optString(key));
        }
        return bundle;
    }

    public String getCartResponse() {
        String response = getString("cart_response");
        return response.isEmpty() ? null : response;
    }

    // login session

    /** Browsing without an account: nobody is logged in. */
    public boolean isGuestMode() {
        return !isLoggedIn();
    }

    public String getAuthToken() {
        return getString("session_auth_tocken");
    }

    /** How the user came to be logged in ("loggedIn" once a live session registered them). */
    public void setLoginSource(String source) {
        putString("login_source", source);
    }

    public String getLoginSource() {
        return getString("login_source");
    }

    public boolean isLoggedIn() {
        return !getString("user_id").isEmpty() && !getString("login_email").isEmpty()
                || !getString("user_id").isEmpty() && !getLoginType().isEmpty();
    }

    public void saveLoginSession(String email, String password, String phone, String loginType, String userId,
                                 String authToken) {
        prefs.edit().putString("login_email", email).putString("login_password", password)
                .putString("login_phone", phone).putString("login_type", loginType)
                .putString("user_id", userId).putString("session_auth_tocken", authToken).apply();
    }

    public HashMap<String, String> getLoginCredentials() {
        HashMap<String, String> credentials = new HashMap<>();
        credentials.put("email", getEmail());
        credentials.put("password", getString("login_password"));
        credentials.put("organisation_id", getString("organisation_id"));
        credentials.put("user_id", getString("user_id"));
        return credentials;
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> details = getLoginCredentials();
        JSONObject user = json("user_json");
        details.put("name", user.optString("name"));
        details.put("phone", getPhone());
        details.put("role", user.optString("role"));
        return details;
    }

    public String getUserField(String field) {
        return json("user_json").optString(field);
    }

    /** A tutor of the organisation (not a student): posts without choosing a group and sees no group chips. */
    public boolean isTutor() {
        return "tutor".equalsIgnoreCase(getUserField("role"));
    }

    /** The organisation's site, whose links open in the app. */
    public String getBaseUrl() {
        return "https://" + getOrgDomainName();
    }

    /** The user as the server gives it; the in-memory UserSession takes its name, token and mobile from here. */
    public void saveUserJson(String body) {
        putString("user_json", body);
        UserSession.getInstance().setValues(getUserName(), getString("session_auth_tocken"), getUserField("phone"));
    }

    public String getEmail() {
        return getString("login_email");
    }

    public String getPhone() {
        return getString("login_phone");
    }

    public String getLoginType() {
        return getString("login_type");
    }

    public String getSsoToken() {
        return getString("sso_token");
    }

    /** The single sign-on login sends its token where a login sends the email. */
    public String getSsoEmail() {
        return getSsoToken();
    }

    public String getPubId() {
        return getString("pub_id");
    }

    public void setLoginError(String message) {
        putString("login_error", message);
    }

    public String getLoginError() {
        return getString("login_error");
    }

    public void saveLastReadLocation(String locations) {
        putString("books_last_read_location", locations);
    }

    public void setLastReadLocation(String locations) {
        saveLastReadLocation(locations);
    }

    /** The login id (with the organisation's prefix) of the latest login attempt. */
    public void setLastEmail(String email) {
        putString("last_email", email);
    }

    public void saveDownloadedBooks(String books) {
        putString("downloaded_books", books);
    }

    public void saveDownloadedCourses(String courses) {
        putString("downloaded_courses", courses);
    }

    /** Keeps the server's list of this user's downloaded books as the device's list. */
    public void syncBooks(Context context, String userId) {
        putString("downloaded_books_" + userId, getString("downloaded_books"));
    }

    /** Ends the login session; device and organisation settings stay. */
    public void clearSession() {
        prefs.edit().remove("login_email").remove("login_password").remove("login_phone").remove("login_type")
                .remove("loginToken").remove("user_id").remove("session_auth_tocken").remove("session_micro_token")
                .remove("session_community_token").remove("user_json").remove("pub_id").apply();
    }

    // account

    public String getLoginIdPrefix() {
        return getOrgPrefix();
    }

    public void setBooksLastReadLocation(String locations) {
        saveLastReadLocation(locations);
    }

    public void setDownloadedBooks(String books) {
        saveDownloadedBooks(books);
    }

    public void syncDownloadedBooks(Context context, String userId) {
        syncBooks(context, userId);
    }

    /** An institute's login: the session, and the institute (pubId) that later logins name. */
    public void saveLoginDetails(String email, String password, String phone, String pubId, String userId,
                                 String authToken) {
        saveLoginSession(email, password, phone, "", userId, authToken);
        putString("pub_id", pubId);
    }

    public void setUserDetails(String body) {
        saveUserJson(body);
    }

    public void setUserJson(String body) {
        saveUserJson(body);
    }

    public HashMap<String, String> getUserSessionDetails() {
        return getUserDetails();
    }

    /** The password the splash logs in with again. */
    /** The identifier doLogin logs in with (an email or phone a checkout collected). */
    public void setPhoneNumber(String loginId) {
        putString("login_email", loginId);
    }

    public void savePassword(String password) {
        putString("login_password", password);
    }

    public boolean isPasswordCharacterRuleEnabled() {
        return isPasswordSpecialCharRequired();
    }

    public boolean getConfigBoolean(String group, String key, boolean defaultValue) {
        return getUiConfigFlag(group, key, defaultValue);
    }

    /** The organisation's settings object (referEarnSettings, walletSettings...). */
    public JSONObject getSettings() {
        JSONObject settings = org().optJSONObject("settings");
        return settings != null ? settings : new JSONObject();
    }

    public String getUserValue(String field) {
        return getUserField(field);
    }

    /** What the organisation calls its wallet credits. */
    public String getCreditName() {
        JSONObject wallet = getSettings().optJSONObject("walletSettings");
        return wallet != null ? wallet.optString("creditName") : "";
    }

    /** The organisation's profile form: its userProfileFields. */
    public JSONObject getProfileConfig() {
        JSONObject config = org().optJSONObject("profileConfig");
        return config != null ? config : new JSONObject();
    }

    /** The user's profile fields (user/getById "profile"), as a JSON object. */
    public String getUserProfile() {
        JSONObject profile = json("user_json").optJSONObject("profile");
        return profile != null ? profile.toString() : "{}";
    }

    /** Adds the fields of profile to the stored user's profile. */
    public void saveUserProfile(String profile) throws JSONException {
        JSONObject user = json("user_json");
        JSONObject saved = new JSONObject(getUserProfile());
        JSONObject fields = new JSONObject(profile);
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            saved.put(key, fields.get(key));
        }
        saveUserJson(user.put("profile", saved).toString());
    }

    public boolean isDeleteAccountAllowed() {
        return getBooleanSetting("allowDeleteAccount", false);
    }

    public boolean hasAccountLogin() {
        return isLoggedIn();
    }

    public void setLanguage(String language) {
        putString("language", language);
    }

    // downloads

    /** The download registry of DownloadUtils (a JSON object, or "" when empty). */
    public String getDownloadStatusData() {
        return getString("download_status_data");
    }

    public void setDownloadStatusData(String data) {
        putString("download_status_data", data);
    }

    public boolean isHiddenDownloadFolderEnabled() {
        return getBooleanSetting("hiddenDownloadFolder", false);
    }

    public void setTaskRemoved(boolean removed) {
        putBoolean("task_removed", removed);
    }

    /** Adds an item (or live class recording) id to the list of downloaded items, once. */
    public void addDownloadedItem(String itemId) {
        try {
            String saved = getString("downloaded_items");
            org.json.JSONArray items = saved.isEmpty() ? new org.json.JSONArray() : new org.json.JSONArray(saved);
            for (int i = 0; i < items.length(); i++) {
                if (items.getString(i).equals(itemId))
                    return;
            }
            putString("downloaded_items", items.put(itemId).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Drops an item from the list of downloaded items. */
    public void removeDownloadedItem(String itemId) {
        try {
            String saved = getString("downloaded_items");
            org.json.JSONArray items = saved.isEmpty() ? new org.json.JSONArray() : new org.json.JSONArray(saved);
            for (int i = items.length() - 1; i >= 0; i--)
                if (items.getString(i).equals(itemId))
                    items.remove(i);
            putString("downloaded_items", items.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Notes that a video or audio download was asked for (the server counts it when the download is reported). */
    public void markDownloadRequested(String itemId) {
        putString("download_requested_" + itemId, String.valueOf(System.currentTimeMillis()));
    }

    /** Forgets the course's report and this device's record of the course. */
    public void clearCourseDownloads(String courseId) {
        prefs.edit().remove("course_report_" + courseId).apply();
        removeDownloadedCourse(courseId);
    }

    public void saveCourseReport(String courseId, JSONObject report) {
        putString("course_report_" + courseId, report.toString());
    }

    public void setDownloadedCourseId(String courseId) {
        putString("downloaded_course_id", courseId);
    }

    // library

    /**
     * The server's record of this user's course (book) downloads, under key:
     * [{courseId (bookId), devices: [deviceId...]}].
     */
    private org.json.JSONArray downloadRecord(String key) {
        try {
            String saved = getString(key);
            return saved.isEmpty() ? new org.json.JSONArray() : new org.json.JSONArray(saved);
        } catch (JSONException e) {
            return new org.json.JSONArray();
        }
    }

    public void setDownloadedCourses(String courses) {
        saveDownloadedCourses(courses);
    }

    private org.json.JSONArray courseDevices(String courseId) {
        return devices("downloaded_courses", "courseId", courseId);
    }

    private org.json.JSONArray devices(String key, String idField, String id) {
        org.json.JSONArray courses = downloadRecord(key);
        for (int i = 0; i < courses.length(); i++) {
            JSONObject course = courses.optJSONObject(i);
            if (course != null && id.equals(course.optString(idField)))
                return course.optJSONArray("devices") != null ? course.optJSONArray("devices") : new org.json.JSONArray();
        }
        return new org.json.JSONArray();
    }

    /** On how many devices the user has the book (the server's record, downloaded_books). */
    public int getBookDownloadCount(String bookId) {
        return devices("downloaded_books", "bookId", bookId).length();
    }

    public boolean hasDeviceForBook(String bookId, String deviceId) {
        return devices("downloaded_books", "bookId", bookId).toString().contains("\"" + deviceId + "\"");
    }

    public void setDownloadedBookList(String books) {
        saveDownloadedBooks(books);
    }

    /** The ids of the books on this device, comma-separated. */
    public String getDownloadedBookList() {
        return getString("device_books");
    }

    public void markBookDownloaded(String bookId) {
        String saved = getDownloadedBookList();
        if (!java.util.Arrays.asList(saved.split(",")).contains(bookId))
            putString("device_books", saved.isEmpty() ? bookId : saved + "," + bookId);
    }

    public void removeFromDownloadedList(String bookId) {
        java.util.List<String> books = new java.util.ArrayList<>(java.util.Arrays.asList(getDownloadedBookList().split(",")));
        books.remove(bookId);
        putString("device_books", TextUtils.join(",", books));
    }

    /** The e-book download the system download manager runs: {book_id_exist, book_json, download_id}; "" when none. */
    public void setPendingDownload(String json) {
        putString("pending_book_download", json);
    }

    public String getPendingDownloadJson() {
        return getString("pending_book_download");
    }

    /** On how many devices the user has the course. */
    public int getCourseDownloadCount(String courseId) {
        return courseDevices(courseId).length();
    }

    public boolean isCourseDownloadedOnDevice(String courseId, String deviceId) {
        org.json.JSONArray devices = courseDevices(courseId);
        for (int i = 0; i < devices.length(); i++)
            if (deviceId.equals(devices.optString(i)))
                return true;
        return false;
    }

    /** The ids of the courses on this device, comma-separated. */
    private java.util.List<String> deviceCourses() {
        String saved = getString("device_courses");
        return saved.isEmpty() ? new java.util.ArrayList<>() : new java.util.ArrayList<>(java.util.Arrays.asList(saved.split(",")));
    }

    public void addDownloadedCourse(String courseId) {
        java.util.List<String> courses = deviceCourses();
        if (!courses.contains(courseId))
            courses.add(courseId);
        putString("device_courses", TextUtils.join(",", courses));
    }

    public void removeDownloadedCourse(String courseId) {
        java.util.List<String> courses = deviceCourses();
        courses.remove(courseId);
        putString("device_courses", TextUtils.join(",", courses));
    }

    /** Where downloaded courses lie (the download folder), with subPath below it when given. */
    public String getChaptersRootPath(String subPath) {
        String root = DownloadUtils.getDownloadDirectory(context);
        return subPath == null || subPath.isEmpty() ? root : root + "/" + subPath;
    }

    /** The books whose chapters download one by one (the setting chapterDownloadBooks, comma-separated). */
    public String getChapterDownloadBooks() {
        return getString("chapterDownloadBooks");
    }

    public void saveDownloadSource(String source, String type) {
        putString("download_source_" + type, source);
    }

    /** Courses the organisation keeps out of the library lists (the setting excludedIds, comma-separated). */
    public String getExcludedIds() {
        return getString("excludedIds");
    }

    /** Remembers, per user, the courses unarchived on this device. */
    public void markCourseUnarchived(String userId, String courseId) {
        String key = "unarchived_" + userId;
        String saved = getString(key);
        putString(key, saved.isEmpty() ? courseId : saved + "," + courseId);
    }

    // screens

    /** Marks the first-run welcome as seen; getWelcomeFlag() is empty until then. */
    public void setWelcomeFlag(String value) {
        putString("welcome_flag", value);
    }

    // signup

    /** The id of the user a sign-up or login reply named. */
    public void setUserModelId(String userId) {
        putString("user_model_id", userId);
    }

    /** Keeps the sign-up screen's login reply (its tokens) as the session's token record. */
    public void saveSessionToken(String json) {
        try {
            JSONObject reply = new JSONObject(json);
            prefs.edit().putString("session_token_json", json)
                    .putString("session_auth_tocken", reply.optString("authToken", getString("session_auth_tocken")))
                    .putString("session_micro_token", reply.optString("microserviceAuthToken", getString("session_micro_token")))
                    .putString("session_community_token", reply.optString("communityToken", getString("session_community_token")))
                    .apply();
        } catch (JSONException e) {
            putString("session_token_json", json);
        }
    }

    /** A field of the stored user for analytics traits ("fname", "phone", ...). */
    public String getTraitString(String field) {
        String value = getUserField(field);
        if (value.isEmpty() && "fname".equals(field))
            value = getUserField("name");
        if (value.isEmpty() && "phone".equals(field))
            value = getPhone();
        return value;
    }

    /** A value stored for this device by saveSetting, else getString's (the organisation's supportEmailBCC...). */
    public String getStringValue(String key) {
        String value = getSetting(key);
        return value.isEmpty() ? getString(key) : value;
    }

    /** The folder downloads go to, under subPath; "" when none was chosen. */
    public String downloadPath(String subPath) {
        String base = getString("download_path");
        if (base.isEmpty() || subPath == null || subPath.isEmpty())
            return base;
        return base + "/" + subPath;
    }

    public void saveDownloadPath(String basePath, String subPath) {
        putString("download_path", subPath == null || subPath.isEmpty() ? basePath : basePath + "/" + subPath);
    }

    // the course player's progress on this device

    /** An organisation setting or stored value as a number (the watermark's seconds), else defaultValue. */
    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getString(key).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Seconds left of a course that runs on watch time; null when it has none saved. */
    public Integer getSavedPosition(String courseId) {
        return prefs.contains("course_time_" + courseId) ? prefs.getInt("course_time_" + courseId, 0) : null;
    }

    /** Saves the seconds the course has left, or forgets them (remove). */
    public void saveCourseTime(String courseId, int seconds, boolean remove) {
        if (remove)
            prefs.edit().remove("course_time_" + courseId).apply();
        else
            prefs.edit().putInt("course_time_" + courseId, seconds).apply();
    }

    /** The item's record in the course's progress ({item: {position, watched, done}, watchTime}). */
    private JSONObject itemProgress(JSONObject course, String itemId) {
        JSONObject item = course.optJSONObject(itemId);
        if (item == null) {
            item = new JSONObject();
            try {
                course.put(itemId, item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return item;
    }

    /** Where the item was left (seconds) and the seconds watched since the last save, kept while offline. */
    public void saveProgressLocal(String courseId, String itemId, long seekTime, int elapsedSeconds) {
        JSONObject course = json("course_progress_" + courseId);
        JSONObject item = itemProgress(course, itemId);
        try {
            item.put("position", seekTime).put("watched", item.optInt("watched") + elapsedSeconds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        putString("course_progress_" + courseId, course.toString());
    }

    /** The seconds of the course watched while offline. */
    public void updateCourseWatchTime(String courseId, int elapsedSeconds) {
        JSONObject course = json("course_progress_" + courseId);
        try {
            course.put("watchTime", course.optInt("watchTime") + elapsedSeconds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        putString("course_progress_" + courseId, course.toString());
    }

    public void markItemDone(String courseId, String itemId) {
        markProgressDone(courseId, itemId, 0, true);
    }

    /** Adds the seconds watched to the item and records it done (or not). */
    public void markProgressDone(String courseId, String itemId, int seconds, boolean done) {
        JSONObject course = json("course_progress_" + courseId);
        JSONObject item = itemProgress(course, itemId);
        try {
            item.put("watched", item.optInt("watched") + seconds).put("done", done);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        putString("course_progress_" + courseId, course.toString());
    }

    /** The seconds of the item watched, as saved on this device. */
    public int getCompletionSeconds(String courseId, String itemId) {
        JSONObject item = json("course_progress_" + courseId).optJSONObject(itemId);
        return item == null ? 0 : item.optInt("watched");
    }

    /** Forgets the state of every download. */
    public void clearDownloadState() {
        putString("download_status_data", "");
    }

    /** The cart kept while the user signs up, with the organisation's custom sign-up fields. */
    public JSONObject getCartJson() {
        return json("cart_response");
    }

    public boolean isReferralEnabled() {
        return isFeatureEnabled("referral");
    }

    public void setSignUpFlow(boolean signUpFlow) {
        putBoolean("sign_up_flow", signUpFlow);
    }

    /** A sign-up left pending after a checkout: the user JSON; null when there is none. */
    public JSONObject getPostCheckoutV2UserJson() {
        return getString("post_checkout_user").isEmpty() ? null : json("post_checkout_user");
    }

    public void setPostCheckoutV2UserJson(JSONObject user) {
        putString("post_checkout_user", user == null ? "" : user.toString());
    }

    /** The checkout screen's extras of a pending post-checkout sign-up; null when there are none. */
    public Bundle getPostCheckoutExtras() {
        String saved = getString("post_checkout_extras");
        if (saved.isEmpty())
            return null;
        byte[] bytes = Base64.decode(saved, Base64.DEFAULT);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        Bundle bundle = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        return bundle;
    }

    public void setPostCheckoutExtras(Bundle extras) {
        if (extras == null) {
            putString("post_checkout_extras", "");
            return;
        }
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(extras);
        putString("post_checkout_extras", Base64.encodeToString(parcel.marshall(), Base64.DEFAULT));
        parcel.recycle();
    }

    public void saveCheckoutPassword(String password) {
        putString("checkout_password", password);
    }

    /** The organisation's prefix of its users' login emails. */
    public String getOrgPrefix() {
        return org().optString("orgPrefix");
    }

    public String getDomainPrefix() {
        return getOrgPrefix();
    }

    /** Settings are read from the preferences on every call; nothing is cached to reload. */
    public void refresh() {
    }

    public String getOrganisationId() {
        return getString("organisation_id");
    }

    public String getUtmSource() {
        return getString("utm_source");
    }

    /** saveLoginSession for an email and password login; sessionId is kept apart. */
    public void saveLogin(String email, String password, String sessionId, String loginType, String userId,
                          String authToken) {
        saveLoginSession(email, password, getPhone(), loginType, userId, authToken);
        putString("session_id", sessionId);
    }

    /** The login id as the user typed it (with the organisation's prefix). */
    public void setLoginId(String loginId) {
        putString("login_id", loginId);
    }

    /** The logged-in user's credentials and details. */
    public HashMap<String, String> getUserData() {
        return getUserDetails();
    }

    public boolean isPasswordSpecialCharRequired() {
        return getBooleanSetting("passwordSpecialCharRequired", false);
    }

    // store

    public static SessionUtility from(Context context) {
        return getInstance(context != null ? context : com.galridex.applicationlevel.ApplicationLevel.getInstance());
    }

    public String getUserId() {
        return getString("user_id");
    }

    public String getUserName() {
        return getUserField("name");
    }

    public boolean isEnabled(String feature) {
        return isFeatureEnabled(feature);
    }

    /** The organisation's site as its users know it (primaryDomain, else its domain name). */
    public String getPrimaryDomain() {
        return org().optString("primaryDomain", getOrgDomainName());
    }

    /** The store's offers slider: a list of {imageUrl, url}. */
    public org.json.JSONArray getStoreOffers() {
        org.json.JSONArray offers = org().optJSONArray("storeOffers");
        return offers != null ? offers : new org.json.JSONArray();
    }

    public boolean isOffersEnabled() {
        return getBooleanSetting("offersEnabled", true);
    }

    public boolean isPriceVisible() {
        return !getBooleanSetting("hidePrice", false);
    }

    public boolean showTaxLabel() {
        return getBooleanSetting("showTaxLabel", false);
    }

    /** The store's footer promotes the platform when the organisation shows its branding. */
    public boolean showPoweredByGraphy() {
        return isFeatureEnabled("isGalridexBranding");
    }

    public String getCurrency() {
        return getCurrencyCode();
    }

    public String getCurrencyCode() {
        String country = json("country_info").optString("currency");
        return !country.isEmpty() ? country : org().optJSONObject("settings") != null
                ? org().optJSONObject("settings").optString("defaultCurrency", "INR") : "INR";
    }

    /** The symbol of the visitor's currency; null when neither the country check nor the settings name one. */
    public String getCurrencySymbol() {
        String symbol = json("country_info").optString("currencySymbol");
        return !symbol.isEmpty() ? symbol : AppUtils.currencySymbol(getCurrencyCode());
    }

    public String getPaymentGateway() {
        JSONObject settings = org().optJSONObject("settings");
        return settings != null ? settings.optString("paymentGateway") : "";
    }

    public boolean getCashfreeAllowed() {
        return getBooleanSetting("membershipViaCashfree", false);
    }

    /** The visitor's country code from the country check ("IN"); "" when unknown. */
    public String getCountry() {
        return json("country_info").optString("countryCode");
    }

    public String getCountryIsoCode() {
        return getCountry();
    }

    /** The organisation's settings that checkout reads: gateway, its keys, multi-currency values. */
    public JSONObject getApiBaseConfig() {
        return getSettings();
    }

    public boolean isCountrySet() {
        return !getCountry().isEmpty();
    }

    public String getLanguage() {
        return getString("language");
    }

    /** The organisation sells through its store (purchaseDisabled hides the prices and buy buttons). */
    public boolean isPurchaseEnabled() {
        return !getBooleanSetting("purchaseDisabled", false);
    }

    /** A store of courses alone: its search has one tab, courses. */
    public boolean isCoursesOnlyStore() {
        return getBooleanSetting("coursesOnlyStore", false);
    }

    public boolean isStoreSearchDisabled() {
        return getBooleanSetting("storeSearchDisabled", false);
    }

    /** The gateways a store checkout may use ("razorpay,stripe"); null when none is configured. */
    public String getPaymentGateways() {
        JSONObject settings = org().optJSONObject("settings");
        return settings != null && settings.has("paymentGateways") ? settings.optString("paymentGateways") : null;
    }

    public boolean isDirectCheckout() {
        return getBooleanSetting("isDirectCheckout", false);
    }

    // checkout

    /** The name and rate of the tax that store prices include ("GST", "18"). */
    public String getTaxLabel() {
        return getSettings().optString("taxLabel", "GST");
    }

    public String getTaxPercent() {
        return getSettings().optString("taxPercent");
    }

    /** The organisation's learners hold wallet credits (walletSettings.enabled). */
    public boolean isWalletEnabled() {
        JSONObject wallet = getSettings().optJSONObject("walletSettings");
        return wallet != null && wallet.optBoolean("enabled");
    }

    /** The organisation keeps its gateways' keys in its settings (paymentConfig) rather than in the app. */
    public boolean usesRemotePaymentConfig() {
        return getSettings().has("paymentConfig");
    }

    public JSONObject getPaymentConfig() {
        JSONObject config = getSettings().optJSONObject("paymentConfig");
        return config != null ? config : new JSONObject();
    }

    /** Each country has gateway keys of its own (paymentConfig.countryPG). */
    public boolean isCountryPaymentGatewayEnabled() {
        return getBooleanSetting("countryPaymentGateway", false);
    }

    /** The organisation's short name that prefixes its users' logins ("spbm"). */
    public String getAlias() {
        return getOrgPrefix();
    }

    /** The affiliate code a link brought ({affCode, type, days, timeStamp}); "" when none. */
    public String getAffiliateCodeJson() {
        return getString("affiliate_code");
    }

    public void clearAffiliateCode() {
        putString("affiliate_code", "");
    }

    /** The campaign (utm_source, utm_medium, utm_campaign...) the app was installed from, as JSON; "" when none. */
    public String getUtmParams() {
        return getSetting("utm_params");
    }

    /** The login email without the organisation's prefix ("spbm-asha@..." is "asha@..."). */
    public String getUseremailWithoutAlias() {
        String prefix = getOrgPrefix().toLowerCase() + "-";
        String email = getEmail();
        return !getOrgPrefix().isEmpty() && email.toLowerCase().startsWith(prefix) ? email.substring(prefix.length()) : email;
    }

    /** The stored user (user/getById) as JSON. */
    public String getUserInfoJson() {
        return json("user_json").toString();
    }

    public String getUserType() {
        return getUserField("role");
    }

    /** The cart's items (ShoppingCartOrderEntity as JSON); the cart dialog keeps it. */
    public String getCartItems() {
        return getString("cart_items");
    }

    public void saveCartItems(String items) {
        putString("cart_items", items);
    }

    /** The cart's items (a JSON array of store items); 0 when it is empty. */
    public int getCartCount() {
        try {
            String cart = getString("cart_items");
            return cart.isEmpty() ? 0 : new org.json.JSONArray(cart).length();
        } catch (JSONException e) {
            return 0;
        }
    }

    /** The links of the home drawer (blog, faq, aboutUs, contactUs, chatWithUs, social pages...). */
    public JSONObject getDrawerLinks() {
        JSONObject links = org().optJSONObject("links");
        return links != null ? links : new JSONObject();
    }

    // membership

    public boolean isMembershipEnabled() {
        return isFeatureEnabled("membership");
    }

    /** The membership's plans can be bought (and a stopped membership renewed). */
    public boolean isMembershipPlanEnabled() {
        return isMembershipEnabled();
    }

    /** The organisation sells memberships as its main product. */
    public boolean isMembershipPlatform() {
        return org().optBoolean("membershipPlatform");
    }

    public boolean isMembershipHidden() {
        return getBooleanSetting("hideMembership", false);
    }

    /** The user's payment details (user/getById "paymentDetails", with its "membership"); "{}" when none. */
    public String getPaymentDetails() {
        JSONObject details = json("user_json").optJSONObject("paymentDetails");
        return details != null ? details.toString() : "{}";
    }

    private JSONObject membership() {
        try {
            JSONObject membership = new JSONObject(getPaymentDetails()).optJSONObject("membership");
            return membership != null ? membership : new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getMembershipField(String field) {
        return membership().optString(field);
    }

    /** "monthly", "quarterly" or "yearly"; null without a membership. */
    public String getMembershipPlan() {
        String plan = membership().optString("planType");
        return plan.isEmpty() ? null : plan;
    }

    public boolean hasActiveMembership() {
        return getMembershipPlan() != null;
    }

    public boolean isMembershipActive() {
        return hasActiveMembership();
    }

    public boolean hasMembershipSubscription() {
        return !getMembershipField("membershipSubscriptionStatus").isEmpty();
    }

    /** A membership that has lapsed (its status neither active nor paused); null when there is none. */
    public SessionInfo getSessionInfo() {
        String status = getMembershipField("membershipSubscriptionStatus");
        return status.isEmpty() || status.equals("active") || status.equals("new_subscription_paused")
                ? null : new SessionInfo(status);
    }

    public static class SessionInfo {
        private final String status;

        SessionInfo(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }
}
