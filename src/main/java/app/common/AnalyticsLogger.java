/*
 * Three static logging entry points whose bodies are empty, so calls to them have no effect.
 */
package app.common;

public class AnalyticsLogger {
    public static void logError(String s, String msg) { }

    public static void logEvent(String type, String published) { }

    public static void logScreen(String screen, String type) { }
}
