package app.common;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/** Logs an app event with the values of a bundle (arrays of bundles become JSON arrays). */
public class MeetingFlags {

    public static void logEvent(Context context, Bundle bundle, String event) {
        Analytics2.INSTANCE.track(event, toJson(bundle));
    }

    private static JSONObject toJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            try {
                if (value instanceof Bundle[]) {
                    org.json.JSONArray items = new org.json.JSONArray();
                    for (Bundle item : (Bundle[]) value)
                        items.put(toJson(item));
                    json.put(key, items);
                } else {
                    json.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}
