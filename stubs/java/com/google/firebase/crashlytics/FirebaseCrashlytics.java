// Stand-in for Firebase Crashlytics: keeps custom keys and the user id in memory and logs them and each
// recorded exception; nothing is sent.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/** In-memory record of what the app reports. */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        Log.d(TAG, "setCustomKey " + key + "=" + value);
    }

    public synchronized void recordException(Throwable throwable) {
        Log.d(TAG, "recordException " + throwable.getMessage() + " " + customKeys);
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
        Log.d(TAG, "setUserId " + identifier);
    }
}
