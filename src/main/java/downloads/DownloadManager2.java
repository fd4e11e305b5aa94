package downloads;

import lk.e_2;

/** The app's handle on the download library's queue (the one DownloadService fills). */
public class DownloadManager2 {

    /** Reached as DownloadManager2.Companion.getInstance(), the one handle. */
    public static final Companion Companion = new Companion();

    private static final DownloadManager2 instance = new DownloadManager2();

    private DownloadManager2() {
    }

    /** Stops and cancels a queued or running download; the service clears its files and tells the screens. */
    public void cancelDownload(int id) {
        e_2.a.a().c(id);
    }

    public static final class Companion {
        private Companion() {
        }

        public DownloadManager2 getInstance() {
            return instance;
        }
    }
}
