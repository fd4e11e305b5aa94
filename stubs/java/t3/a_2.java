// Stand-in for an obfuscated third-party class with a static init called from attachBaseContext: no-op.
package t3;

import android.content.Context;

/** Nothing to set up on the host. */
public final class a_2 {
    private a_2() {
    }

    public static void l(Context context) {
    }
}
