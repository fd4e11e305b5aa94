// Stand-in for Firebase's FirebaseApp: keeps initialized apps in memory; the host has no Google project.
package firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One initialized app and its options, kept in a static list. */
public class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (APPS) {
            return Collections.unmodifiableList(new ArrayList<>(APPS));
        }
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        FirebaseApp app = new FirebaseApp(options);
        synchronized (APPS) {
            APPS.add(app);
        }
        return app;
    }
}
