// Stand-in for an obfuscated third-party download library (extras attached to a request): only the members the app calls.
package vk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Extras of a download: string key/value pairs carried from the request to the download. */
public class f_2 {

    private final Map<String, String> map;

    public f_2(Map<String, String> map) {
        this.map = Collections.unmodifiableMap(new HashMap<>(map));
    }

    /** The extras as a map. */
    public Map<String, String> c() {
        return map;
    }
}
