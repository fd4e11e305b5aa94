// Stand-in for an obfuscated third-party download library (download request): only the members the app calls.
package lk;

import java.util.HashMap;

import vk.f_2;

/** A URL to fetch into a file, with tag and extras. The id is derived from url and file. */
public class r_2 {

    final String url;
    final String file;
    p_2 priority = p_2.HIGH;
    o_2 networkType = o_2.ALL;
    String tag;
    f_2 extras = new f_2(new HashMap<>());

    public r_2(String url, String file) {
        this.url = url;
        this.file = file;
    }

    /** priority */
    public void j(p_2 priority) {
        this.priority = priority;
    }

    /** network type */
    public void i(o_2 networkType) {
        this.networkType = networkType;
    }

    /** tag */
    public void k(String tag) {
        this.tag = tag;
    }

    /** extras */
    public void f(f_2 extras) {
        this.extras = extras;
    }

    public int getId() {
        return (url + "|" + file).hashCode();
    }

    /** extras */
    public f_2 M() {
        return extras;
    }
}
