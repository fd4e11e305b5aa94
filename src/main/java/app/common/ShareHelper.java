package app.common;

import android.app.Activity;
import android.content.Intent;

/** Shares a link through the apps the user picks (the system's share sheet). */
public class ShareHelper {

    public void share(Activity activity, String link) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        activity.startActivity(Intent.createChooser(send, null));
    }
}
