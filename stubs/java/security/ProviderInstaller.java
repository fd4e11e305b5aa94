// Stand-in for Google Play services' ProviderInstaller (security provider update): the host JVM's TLS provider is already current.
package security;

import android.content.Context;

import playservices.GooglePlayServicesNotAvailableException;
import playservices.GooglePlayServicesRepairableException;

/** Nothing to install; declares the same exceptions as the real call so the app's handlers stand. */
public final class ProviderInstaller {
    private ProviderInstaller() {
    }

    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
    }
}
