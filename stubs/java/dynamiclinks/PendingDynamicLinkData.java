// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData: holds the resolved deep link.
package dynamiclinks;

import android.net.Uri;

/** The deep link a dynamic link resolved to. */
public class PendingDynamicLinkData {
    private final Uri link;

    public PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
