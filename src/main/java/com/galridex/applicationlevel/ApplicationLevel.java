/*
 * Holds the app's global session state: the user, organisation and token fields, device details
 * and analytics flags, each kept in memory and, for most of the IDs and tokens, also saved in
 * SessionUtility. Token and ID setters write through to SessionUtility, and the matching getters
 * reload from it whenever the in-memory field is empty, so values survive a process restart.
 * onCreate wires up preferences, the download library, analytics and the API cache. initApiSession
 * later gathers all session values through those lazy getters and hands them to ApiService.
 * Translated strings are looked up in a cached map and fall back to Android resources.
 */
package com.galridex.applicationlevel;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.facebook.g0_2;
import com.facebook.stetho.Stetho;
import com.segment.analytics.Analytics;
import com.galridex.reader.reciever.DownloadService;
import com.spbmacademy.courses.R;

import api.ApiService;
import callback.ApiCallback;
import app.common.Analytics2;
import common.AppUtils;
import app.common.LocaleHelper;
import app.common.SessionUtility;

import java.util.List;
import java.util.Map;

import lc.s0_2;

import lk.a_2;
import lk.e_2;
import lk.f_2;
import lk.t_2;

import w7.o_2;

public class ApplicationLevel extends MultiDexApplication {

    public static final String TAG = ApplicationLevel.class.getSimpleName();
    /**
     * Assigned in onCreate, so once the platform has created the application, getInstance returns
     * that object.
     */
    private static ApplicationLevel instance;

    //any variable needed and saved globally

    protected String userAgent;
    /**
     * Null means not loaded yet; the two lookup methods fill it on first use and clearTranslations
     * resets it so the next lookup reloads it for the current language.
     */
    private Map<String, String> translations;
    private boolean analyticsEnabled;
    /**
     * Kept only in memory and passed to ApiService by initApiSession.
     */
    private boolean offlineMode;
    public String userId;
    public String organisationId;
    public String sessionAuthToken;
    public String sessionMicroToken;
    public String communityToken;
    public String cloudfrontBase;
    public String deviceId;
    public String deviceInfo;
    public String appVersion;
    /**
     * Null until onCreate runs; getPreferences returns this field, so callers before onCreate get
     * null.
     */
    SessionUtility preferences;
    private boolean segmentEnabled;
    /**
     * Once set to true it is never reset while the process lives.
     */
    private boolean hasQueuedDownloads;

    //Constructor
    public ApplicationLevel() {
        // The string fields start as "" so the lazy getters' isEmpty checks are safe, with ""
        // meaning "not loaded yet".
        analyticsEnabled = true;
        this.userId = "";
        this.organisationId = "";
        this.sessionAuthToken = "";
        this.sessionMicroToken = "";
        this.communityToken = "";
        this.cloudfrontBase = "";
        segmentEnabled = false;
        hasQueuedDownloads = false;
        this.deviceId = "";
        this.deviceInfo = "";
        this.offlineMode = false;
        this.appVersion = "";
    }

    public static synchronized ApplicationLevel getInstance() {
        if (instance == null)
            instance = new ApplicationLevel();
        return instance;
    }

    /**
     * Only ever sets the flag to true and stops at the first QUEUED task, then decides whether to
     * resume downloads. The download library answers onCreate's request with it on the main thread.
     */
    private void checkQueuedDownloads(List<a_2> downloadTasks) {
        for (a_2 task : downloadTasks) {
            if (task.getStatus() == t_2.QUEUED) {
                hasQueuedDownloads = true;
                break;
            }
        }
        // Resume pending downloads in the background service
        if (hasQueuedDownloads || preferences.isResumeDownloadPending()) {
            // The pending flag is cleared before the service starts, so a later check won't
            // trigger a second resume.
            preferences.setResumeDownloadPending(false);
            try {
                Intent startIntent = new Intent(this, DownloadService.class);
                startIntent.putExtra("RESUME_DOWNLOAD", true);
                startService(startIntent);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void setSessionMicroToken(String sessionMicroToken) {
        this.sessionMicroToken = sessionMicroToken;
        // Write-through: getSessionMicroToken reloads this same key when the field is empty.
        SessionUtility.getInstance(this).putString("session_micro_token", sessionMicroToken);
    }

    public void setOrganisationId(String organisationId) {
        this.organisationId = organisationId;
        SessionUtility.getInstance(this).putString("organisation_id", organisationId);
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setSegmentEnabled(boolean segmentEnabled) {
        this.segmentEnabled = segmentEnabled;
    }

    public void setSessionAuthToken(String sessionAuthToken) {
        this.sessionAuthToken = sessionAuthToken;
        // The key is spelled exactly as getSessionId reads it, so renaming it in one place would
        // break the reload.
        SessionUtility.getInstance(this).putString("session_auth_tocken", sessionAuthToken);
    }

    public void setUserId(String userId) {
        this.userId = userId;
        SessionUtility.getInstance(this).putString("user_id", userId);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is swapped for one set to the saved language before super sees it, so
        // resources resolve in that language.
        super.attachBaseContext(LocaleHelper.setLocale(base, LocaleHelper.getLanguage(base)));
        t3.a_2.l(this);

    }

    public String getDeviceId() {
        // Computed once, then cached; setDeviceInfo and setAppVersion change only memory and are
        // not persisted.
        if (deviceId.isEmpty())
            deviceId = AppUtils.getDeviceId(this);
        return deviceId;
    }

    public String getCommunityToken() {
        // An empty or null field triggers a reload from preferences; a null stored value is
        // returned as "".
        if (communityToken == null || communityToken.equals(""))
            communityToken = SessionUtility.getInstance(this).getString("session_community_token");
        return communityToken != null ? communityToken : "";
    }

    public String getDeviceInfo() {
        if (deviceInfo.isEmpty())
            deviceInfo = AppUtils.getDeviceInfo();
        return deviceInfo;
    }

    public String getAppSecret() {
        return SessionUtility.getInstance(this).getAppSecret();
    }

    public String getSessionMicroToken() {
        if (sessionMicroToken == null || sessionMicroToken.equals(""))
            sessionMicroToken = SessionUtility.getInstance(this).getString("session_micro_token");
        return sessionMicroToken != null ? sessionMicroToken : "";
    }

    public String getOrgDomainName() {
        // The boolean resource chooses the source: true uses the stored organisation domain, false
        // uses the domain built into the app's strings.
        return getResources().getBoolean(R.bool.is_galridex_app) ? SessionUtility.getInstance(this).getOrgDomainName() : getString(R.string.org_domain_name);
    }

    public String getOrganisationId() {
        if (TextUtils.isEmpty(organisationId))
            organisationId = SessionUtility.getInstance(this).getString("organisation_id");
        return organisationId;
    }

    public String getAppVersion() {
        if (appVersion.isEmpty())
            appVersion = AppUtils.getAppVersion();
        return appVersion;
    }

    public String getSessionId() {
        Log.d(TAG, "getSessionId");
        if (sessionAuthToken == null || sessionAuthToken.equals("")) {
            sessionAuthToken = SessionUtility.getInstance(this).getString("session_auth_tocken");
            Log.d(TAG, "getSessionId: loaded from preferences");
        }
        return sessionAuthToken != null ? sessionAuthToken : "";
    }

    public SessionUtility getPreferences() {
        return preferences;
    }

    /**
     * Translation Changes
     */
    public String getLocalizedString(int id, String key) {
        if (translations == null) {
            translations = SessionUtility.getInstance(this).getTranslations(LocaleHelper.getLanguage(this));
        }
        // If the map has the key, its text wins; otherwise, for example with an empty map, the
        // resource with that id is returned.
        return translations.containsKey(key) ? translations.get(key) : getString(id);
    }

    public String getLocalizedFormat(int id, String key, Object... formatArgs) {
        if (translations == null) {
            translations = SessionUtility.getInstance(this).getTranslations(LocaleHelper.getLanguage(this));
        }
        // Translated text is used as the format pattern, so it needs the same placeholders as the
        // resource it replaces.
        return translations.containsKey(key) ? String.format(translations.get(key), formatArgs) : getString(id, formatArgs);
    }

    /** getLocalizedFormat, or getLocalizedString when there is nothing to format. */
    public String getSpString(int id, String key, Object... formatArgs) {
        // With no arguments nothing is formatted, so a translation containing a literal percent
        // sign is returned as is rather than passed to String.format.
        return formatArgs.length == 0 ? getLocalizedString(id, key) : getLocalizedFormat(id, key, formatArgs);
    }

    public String getOrgDomain() {
        return getOrgDomainName();
    }

    /** The organisation protects its videos from screen capture (settings.videoScreenRecording). */
    public boolean isVideoScreenRecordingEnabled() {
        // Returns false when the organisation settings lack this entry.
        return SessionUtility.getInstance(this).getBooleanSetting("videoScreenRecording", false);
    }

    public String getUserId() {
        if (TextUtils.isEmpty(userId))
            userId = SessionUtility.getInstance(this).getString("user_id");
        return userId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        userAgent = s0_2.p0(this, "ExoPlayerDemo");

        // Assigned before the download callback and the Segment key read below, both of which use
        // it.
        preferences = SessionUtility.getInstance(this);

        Stetho.initializeWithDefaults(this);

        f_2 config = new f_2.a_2(this)
                .d(3)
                .b(true)
                .c(10)
                .a();

        e_2.a.b(config);
        // Look for downloads still waiting in the queue, and resume them once the answer comes
        e_2.a.a()
                .w(this::checkQueuedDownloads);

        g0_2.X(true);
        g0_2.j();

        o_2.a(this);

        //IF Preference has enabled segment analytics
        String key = preferences.getConfigValue("segmentSnippet", "androidId");
        // Segment is only enabled, and its singleton only installed, when a key is configured; an
        // empty value leaves segmentEnabled false.
        if (!key.isEmpty()) {
            segmentEnabled = true;
            Analytics.setSingletonInstance(new Analytics
                    .Builder(this, key)
                    .trackApplicationLifecycleEvents()
                    .recordScreenViews()
                    .build());
        }

        Analytics2.INSTANCE.initialize(this);

        // Only the persisted value is loaded here; setCloudfrontBase updates both the field and
        // the stored value.
        cloudfrontBase = preferences.getString("cloudfront_base");
        ApiService.instance.clearCache();
    }

    public void initApiSession() {
        // Every value comes through the lazy getters, so a session can start from values stored in
        // an earlier run even if none were set during this one.
        ApiService.instance.startSession(this, getOrganisationId(), getSessionId(),
                getSessionMicroToken(), getDeviceId(), "https://academy.example/readerapi/",
                getAppSecret(), getCommunityToken(), getUserId(),
                SessionUtility.getInstance(this).getUserField("role"),
                SessionUtility.getInstance(this).getUserDetails(), isOfflineMode(), new ApiCallback(this));
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public boolean isSegmentEnabled() {
        return segmentEnabled;
    }

    public void clearTranslations() {
        translations = null;
    }

    public void setOfflineMode(boolean offlineMode) {
        // Not persisted, so the value resets to false each time the process starts.
        this.offlineMode = offlineMode;
    }

    public void setAnalyticsEnabled(boolean analyticsEnabled) {
        this.analyticsEnabled = analyticsEnabled;
    }

    public void setCloudfrontBase(String cloudfrontBase) {
        this.cloudfrontBase = cloudfrontBase;
        SessionUtility.getInstance(this).putString("cloudfront_base", cloudfrontBase);
    }

    public void setCommunityToken(String communityToken) {
        this.communityToken = communityToken;
        SessionUtility.getInstance(this).putString("session_community_token", communityToken);
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
