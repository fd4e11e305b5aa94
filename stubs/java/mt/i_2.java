// Stand-in for the small promise helper the SFU client's transport uses: a value becomes a settled
// promise, then() runs on a value and catch() on a failure.
package mt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class i_2 {
    private final Object value;
    private final Throwable error;

    private i_2(Object value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public static i_2 a(Object value) {
        return value instanceof Throwable ? new i_2(null, (Throwable) value) : new i_2(value, null);
    }

    public static i_2 y(i_2 promise, Function1<Object, Unit> onValue) {
        if (promise.error == null) onValue.invoke(promise.value);
        return promise;
    }

    public static i_2 g(i_2 promise, Function1<Throwable, Unit> onError) {
        if (promise.error != null) onError.invoke(promise.error);
        return promise;
    }
}
