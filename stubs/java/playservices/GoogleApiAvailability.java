// Stand-in for Google Play services' GoogleApiAvailability: the Robolectric host plays a device with Play services installed and current.
package playservices;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Answers that Play services are available (0 = SUCCESS); nothing ever needs repair. */
public class GoogleApiAvailability {
    private static final String TAG = "GoogleApiAvailability";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /** Already available, so the task is complete at once. */
    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
        return Tasks.forResult(null);
    }

    public void showErrorNotification(Context context, int errorCode) {
        Log.w(TAG, "Play services error notification, code " + errorCode);
    }
}
