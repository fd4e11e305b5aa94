// Stand-in for an obfuscated third-party download library (download status): the constants the app reads, plus DOWNLOADING for a running transfer.
package lk;

public enum t_2 {
    QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED
}
