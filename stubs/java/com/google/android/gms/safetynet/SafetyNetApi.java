// Stand-in for Google Play services' SafetyNetApi: only the attestation response type.
package com.google.android.gms.safetynet;

/** Holder of the attestation response type. */
public interface SafetyNetApi {

    /** A JWS attestation result; the stand-in client never produces one. */
    class AttestationResponse {
        private final String jwsResult;

        public AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }
}
