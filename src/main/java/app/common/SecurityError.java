package app.common;

/**
 * Kinds of device-security failure that the splash reports.
 */
public enum SecurityError {
    ROOTED_DEVICE_ERROR
}
