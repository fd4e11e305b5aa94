// Stand-in for an obfuscated Facebook SDK class (app-events activation and logger): records the activation and events, sends nothing.
package w7;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** App-events activation for an Application; a logger (f) whose events (c) are kept in memory. */
public final class o_2 {
    private static volatile Application activated;
    private static final List<String> events = new ArrayList<>();

    private o_2() {
    }

    public static void a(Application application) {
        activated = application;
    }

    public static o_2 f(Context context) {
        return new o_2();
    }

    /** An event with its value and parameters. */
    public void c(String event, double value, Bundle parameters) {
        synchronized (events) {
            events.add(event + " " + value + " " + parameters);
        }
    }
}
