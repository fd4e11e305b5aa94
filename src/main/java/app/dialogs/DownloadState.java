package app.dialogs;

/**
 * The e-book download of the library (one at a time): whether one is running, whether one was
 * started or a book removed, and whether the library's e-books must be listed again.
 */
public class DownloadState {

    public static boolean downloading = false;
    public static boolean downloadStarted = false;
    public static boolean refreshNeeded = false;
}
