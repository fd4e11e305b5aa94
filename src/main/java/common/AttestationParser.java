package common;

import android.util.Base64;

import com.galridex.reader.utility.AttestationStatement;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Reads the claims of an attestation result, a JWS: header.payload.signature, each base64url.
 */
public class AttestationParser {

    public static AttestationStatement parse(String jws) {
        try {
            String[] parts = jws.split("\\.");
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new AttestationStatement(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
        } catch (JSONException | RuntimeException e) {
            return new AttestationStatement(new JSONObject());
        }
    }
}
