// Stand-in for an obfuscated third-party download library (download listener): the 13 callbacks the app implements.
package lk;

import java.util.List;

import vk.c_2;

/** Called on the main thread. The stand-in calls j, c, b, k, d, q and l; the rest are never called. */
public interface l_2 {
    /** completed */
    void k(a_2 download);
    /** added */
    void o(a_2 download);
    /** paused */
    void i(a_2 download);
    /** cancelled */
    void q(a_2 download);
    /** block updated */
    void a(a_2 download, c_2 block, int blockCount);
    /** resumed */
    void n(a_2 download);
    /** error */
    void d(a_2 download, d_2 error, Throwable throwable);
    /** deleted */
    void y(a_2 download);
    /** removed */
    void l(a_2 download);
    /** waiting for network */
    void w(a_2 download);
    /** progress: estimated ms left, bytes per second */
    void b(a_2 download, long etaInMillis, long bytesPerSecond);
    /** started */
    void c(a_2 download, List<? extends c_2> blocks, int blockCount);
    /** queued */
    void j(a_2 download, boolean waitingOnNetwork);
}
