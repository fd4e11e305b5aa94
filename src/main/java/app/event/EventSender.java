/*
 * Sends events, either without notification or with a callback supplied by the caller.
 */
package app.event;

public interface EventSender<T> {

    void send(Event<T> event);

    void sendWithCallback(Event<T> event, EventCallback callback);

}
