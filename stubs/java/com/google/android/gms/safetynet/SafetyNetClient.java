// Stand-in for Google Play services' SafetyNetClient: attestation always fails on the host.
package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * A stand-in device cannot attest, so the task fails with a plain Exception (not ApiException):
 * the app then refuses the device and shows its alert.
 */
public class SafetyNetClient {
    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        return Tasks.forException(new Exception("SafetyNet attestation is not available on this device"));
    }
}
