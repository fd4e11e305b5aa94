/*
 * Singleton that exposes two fixed integer codes through getters; the private constructor leaves
 * INSTANCE as the only instance.
 */
package app.api;

public final class StatusCodes {
    private static final int firstCode = 10001;
    public static final StatusCodes INSTANCE;
    private static final int secondCode = 10002;

    static {
        INSTANCE = new StatusCodes();
    }

    public final int getSecondCode() {
        return secondCode;
    }

    public final int getFirstCode() {
        return firstCode;
    }

    private StatusCodes() {

    }
}
