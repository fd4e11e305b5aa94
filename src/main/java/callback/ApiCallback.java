package callback;

import android.content.Context;

/**
 * What the API session hands back to the app; it holds the app's context.
 */
public class ApiCallback {

    private final Context context;

    public ApiCallback(Context context) {
        this.context = context;
    }
}
