// Stand-in for the Play Integrity API's IntegrityTokenRequest: holds the nonce.
package integrity;

/** A token request: only the nonce is used. */
public final class IntegrityTokenRequest {
    private final String nonce;

    private IntegrityTokenRequest(String nonce) {
        this.nonce = nonce;
    }

    String nonce() {
        return nonce;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String nonce;

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public IntegrityTokenRequest build() {
            if (nonce == null)
                throw new IllegalStateException("Missing required properties: nonce");
            return new IntegrityTokenRequest(nonce);
        }
    }
}
