package model;

import socket.events.SocketEvent;

/** A community (entity) or channel that was created, updated or deleted; event says which. */
public class EntityEvent {
    private String uuid;
    private SocketEvent event;

    public void setEvent(SocketEvent event) {
        this.event = event;
    }
}
