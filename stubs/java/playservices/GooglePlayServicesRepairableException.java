// Stand-in for Google Play services' GooglePlayServicesRepairableException: thrown by ProviderInstaller when Play services can be repaired.
package playservices;

/** Carries the connection status code the app passes to the error notification. */
public class GooglePlayServicesRepairableException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
