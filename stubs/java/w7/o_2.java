// Stand-in for an obfuscated Facebook SDK class (app-events activation): records the activation, sends nothing.
package w7;

import android.app.Application;

/** App-events activation for an Application. */
public final class o_2 {
    private static volatile Application activated;

    private o_2() {
    }

    public static void a(Application application) {
        activated = application;
    }
}
