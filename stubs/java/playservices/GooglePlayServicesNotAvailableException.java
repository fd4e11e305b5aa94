// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: thrown by ProviderInstaller when Play services are missing.
package playservices;

/** Play services are not installed; nothing can be repaired. */
public class GooglePlayServicesNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Play services not available, code " + errorCode);
    }
}
