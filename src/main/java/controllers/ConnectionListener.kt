package controllers

import io.webrtc.NetworkMonitor
import logging.SdkLogger
import media2.PlatformUtilsProvider

class ConnectionListener(provider: PlatformUtilsProvider, disconnectCallback: () -> Unit) {
    private val monitor = NetworkMonitor.getInstance()
    init {
        // Registration failures are swallowed, so the constructor never throws from here.
        try {
            // Only a drop to no connection triggers the callback.
            monitor.addObserver { connectionType ->
                if (connectionType?.name == "CONNECTION_NONE") {
                    SdkLogger.log("PlatformConnectionChangeListener::disconnection::")
                    disconnectCallback()
                }
            }
        } catch (e: Exception) {}
    }
}
