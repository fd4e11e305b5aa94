/*
 * Recursively searches org.json arrays and objects for byte-array values. The public entry
 * delegates to a private depth-first walk that stops at the first match.
 */
package app.json;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static final Logger LOGGER = Logger.getLogger(JsonUtils.class.getName());

    private JsonUtils() {}

    /**
     * Recursively scans a deserialized JSON structure for any {@code byte[]} values.
     * Returns {@code true} as soon as one is found, {@code false} otherwise.
     * Null values are ignored; primitives are skipped.
     */
    public static boolean hasBytes(Object object) {
        return containsBytes(object);
    }

    private static boolean containsBytes(Object obj) {
        if (obj == null) {
            return false;
        }

        // This is checked before the container cases, so a byte[] found at any depth ends the
        // search at once.
        if (obj instanceof byte[]) {
            return true;
        }

        if (obj instanceof JSONArray) {
            JSONArray array = (JSONArray) obj;
            int length = array.length();
            for (int i = 0; i < length; i++) {
                Object value;
                try {
                    // isNull is tested first so that null entries reach the recursion as Java
                    // null, which returns false.
                    Object raw = array.isNull(i) ? null : array.get(i);
                    value = raw;
                } catch (JSONException e) {
                    // A read failure ends the whole search with false, even when later elements
                    // hold bytes.
                    LOGGER.log(Level.WARNING, "An error occured while retrieving data from JSONArray", e);
                    return false;
                }

                if (containsBytes(value)) {
                    return true;
                }
            }
        } else if (obj instanceof JSONObject) {
            JSONObject object = (JSONObject) obj;
            // Keys are visited in the object's iteration order, and each value recurses, so nested
            // containers are searched depth first.
            for (Iterator<String> iter = object.keys(); iter.hasNext();) {
                String key = iter.next();
                Object value;
                try {
                    value = object.get(key);
                } catch (JSONException e) {
                    LOGGER.log(Level.WARNING, "An error occured while retrieving data from JSONObject", e);
                    return false;
                }

                if (containsBytes(value)) {
                    return true;
                }
            }
        }

        // Reached for non-null scalars such as strings or numbers, and for containers with no byte
        // array anywhere inside.
        return false;
    }
}
