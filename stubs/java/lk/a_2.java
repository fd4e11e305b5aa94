// Stand-in for an obfuscated third-party download library (one download and its state): only the members the app calls.
package lk;

import android.net.Uri;

import java.io.File;

import vk.f_2;

/** A request taken into the queue, with the state the manager updates as it runs. */
public class a_2 {

    final r_2 request;
    volatile t_2 status = t_2.QUEUED;
    volatile long downloaded;
    volatile long total = -1;

    a_2(r_2 request) {
        this.request = request;
    }

    public t_2 getStatus() {
        return status;
    }

    public String getTag() {
        return request.tag;
    }

    public int getId() {
        return request.getId();
    }

    /** extras */
    public f_2 M() {
        return request.extras;
    }

    /** the file written */
    public Uri R1() {
        return Uri.fromFile(new File(request.file));
    }

    /** progress in percent, -1 while the size is unknown */
    public int t0() {
        if (status == t_2.COMPLETED) return 100;
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }

    /** bytes downloaded */
    public long o0() {
        return downloaded;
    }

    /** size in bytes, -1 while unknown */
    public long getTotal() {
        return total;
    }
}
