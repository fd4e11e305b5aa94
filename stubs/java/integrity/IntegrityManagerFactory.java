// Stand-in for the Play Integrity API's IntegrityManagerFactory: the host has no Play Store to sign tokens.
package integrity;

import android.content.Context;

/** Hands out the stand-in manager. */
public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {
    }

    public static IntegrityManager create(Context context) {
        return new IntegrityManager();
    }
}
