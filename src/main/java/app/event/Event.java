/*
 * Abstract event holding an optional integer code, a payload and a priority. Both factories build
 * an AutoValueEvent with a null code and differ only in priority.
 */
package app.event;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class Event<T> {

    public abstract Integer getCode();

    public abstract T getPayload();

    public abstract EventPriority getPriority();

    public static <T> Event<T> ofDefaultPriority(T payload) {
        return new AutoValueEvent<>(null, payload, EventPriority.DEFAULT);
    }

    public static <T> Event<T> ofHighestPriority(T payload) {
        return new AutoValueEvent<>(null, payload, EventPriority.HIGHEST);
    }

}
