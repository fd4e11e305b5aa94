// Stand-in for the Play Integrity API's IntegrityTokenResponse: holds the token string.
package integrity;

/** The token the app posts to the backend's validate endpoint. */
public final class IntegrityTokenResponse {
    private final String token;

    IntegrityTokenResponse(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }
}
