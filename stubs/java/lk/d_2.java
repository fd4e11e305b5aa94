// Stand-in for an obfuscated third-party download library (download error): opaque to the app.
package lk;

/** Why a request or a download failed. */
public class d_2 {

    private final String message;

    public d_2(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
