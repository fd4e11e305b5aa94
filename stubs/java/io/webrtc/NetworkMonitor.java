// Stand-in for WebRTC's network monitor (native on a device): it keeps the observers and reports a
// change when told of one; nothing on this host tells it.
package io.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public final class NetworkMonitor {
    public enum ConnectionType { CONNECTION_UNKNOWN, CONNECTION_ETHERNET, CONNECTION_WIFI, CONNECTION_4G, CONNECTION_NONE }

    public interface NetworkObserver {
        void onConnectionTypeChanged(ConnectionType connectionType);
    }

    private static final NetworkMonitor INSTANCE = new NetworkMonitor();
    private final CopyOnWriteArrayList<NetworkObserver> observers = new CopyOnWriteArrayList<>();

    public static NetworkMonitor getInstance() {
        return INSTANCE;
    }

    public void addObserver(NetworkObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(NetworkObserver observer) {
        observers.remove(observer);
    }

    public void notifyConnectionTypeChanged(ConnectionType connectionType) {
        for (NetworkObserver observer : observers) observer.onConnectionTypeChanged(connectionType);
    }
}
