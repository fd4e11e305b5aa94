// Stand-in for Google Play services' SafetyNet entry point: the host device cannot attest.
package com.google.android.gms.safetynet;

import android.app.Activity;
import android.content.Context;

/** Hands out the stand-in client. */
public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }

    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient();
    }
}
