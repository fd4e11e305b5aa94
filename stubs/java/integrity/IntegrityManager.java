// Stand-in for the Play Integrity API's IntegrityManager: returns an opaque unsigned token built from the nonce.
package integrity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The token succeeds on the device side as a real one would; it carries no signature, so the
 * backend stand-in's validate endpoint is what refuses it.
 */
public class IntegrityManager {
    public Task<IntegrityTokenResponse> requestToken(IntegrityTokenRequest request) {
        return Tasks.forResult(new IntegrityTokenResponse("stub-integrity." + request.nonce()));
    }
}
