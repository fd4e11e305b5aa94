// Stand-in for an obfuscated Facebook SDK class (SDK settings and initialisation): only the members the app calls.
package com.facebook;

import android.util.Log;

/** Keeps the auto-init switch and whether initialisation ran; there is no Facebook app on the host. */
public final class g0_2 {
    private static final String TAG = "FacebookSdk";
    private static volatile boolean autoInitEnabled;
    private static volatile boolean initialized;

    private g0_2() {
    }

    /** Sets the auto-init switch. */
    public static void X(boolean enabled) {
        autoInitEnabled = enabled;
    }

    /** Initialises the SDK: records that it ran. */
    public static void j() {
        initialized = true;
        Log.d(TAG, "initialized, autoInit=" + autoInitEnabled);
    }
}
