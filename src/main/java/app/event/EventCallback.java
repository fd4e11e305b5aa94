package app.event;

/**
 * Given with an Event to EventSender.sendWithCallback.
 */
public interface EventCallback {
}
