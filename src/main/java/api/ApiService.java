package api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import callback.ApiCallback;

/**
 * The session that the app's API clients share: who is logged in to which organisation, and a
 * cache of replies that a new process starts without.
 */
public class ApiService {

    public static final ApiService instance = new ApiService();

    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Object> session = new HashMap<>();

    /** The community server's token of this session, sent as a Bearer token (null before a session starts). */
    public static String getAccessToken() {
        return (String) instance.session.get("communityToken");
    }

    public void clearCache() {
        cache.clear();
    }

    public void startSession(Context context, String organisationId, String sessionId, String microToken,
                             String deviceId, String baseUrl, String appSecret, String communityToken,
                             String userId, String role, Map<String, String> userDetails, boolean offline,
                             ApiCallback callback) {
        session.clear();
        session.put("organisationId", organisationId);
        session.put("sessionId", sessionId);
        session.put("microToken", microToken);
        session.put("deviceId", deviceId);
        session.put("baseUrl", baseUrl);
        session.put("appSecret", appSecret);
        session.put("communityToken", communityToken);
        session.put("userId", userId);
        session.put("role", role);
        session.put("userDetails", userDetails);
        session.put("offline", offline);
        session.put("callback", callback);
        clearCache();
    }
}
