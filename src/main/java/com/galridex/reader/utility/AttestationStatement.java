package com.galridex.reader.utility;

import org.json.JSONObject;

/**
 * The claims of a device attestation that the splash checks.
 */
public class AttestationStatement {

    private final JSONObject claims;

    public AttestationStatement(JSONObject claims) {
        this.claims = claims;
    }

    public boolean hasBasicIntegrity() {
        return claims.optBoolean("basicIntegrity");
    }

    public String getApkPackageName() {
        return claims.has("apkPackageName") ? claims.optString("apkPackageName") : null;
    }
}
