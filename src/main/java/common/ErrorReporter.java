package common;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Reports an error event with its fields to the crash reporter.
 */
public class ErrorReporter {

    public static void logEvent(Context context, Bundle fields, String event) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        for (String key : fields.keySet()) {
            crashlytics.setCustomKey(key, String.valueOf(fields.get(key)));
        }
        crashlytics.recordException(new Exception(event));
        Log.w("ErrorReporter", event + " " + fields);
    }
}
