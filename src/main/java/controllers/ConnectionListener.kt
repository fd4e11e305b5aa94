/*
 * Registers an observer with the shared network monitor when constructed and calls the disconnect
 * callback each time the reported connection type is named CONNECTION_NONE; release unregisters
 * that observer.
 */
package controllers

import io.webrtc.NetworkMonitor
import logging.SdkLogger
import media2.PlatformUtilsProvider

class ConnectionListener(provider: PlatformUtilsProvider, disconnectCallback: () -> Unit) {
    private val monitor = NetworkMonitor.getInstance()
    private val observer = NetworkMonitor.NetworkObserver { connectionType ->
        if (connectionType?.name == "CONNECTION_NONE") {
            SdkLogger.log("PlatformConnectionChangeListener::disconnection::")
            disconnectCallback()
        }
    }
    init {
        // Any exception thrown while registering is discarded, and construction still succeeds.
        try {
            monitor.addObserver(observer)
        } catch (e: Exception) {}
    }

    /** Stops the callback: the monitor is shared and outlives the meeting. */
    fun release() = monitor.removeObserver(observer)
}
