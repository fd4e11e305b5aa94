package app.common;

/**
 * The helpers of common.AppUtils under the name this package's callers use.
 */
public class AppUtils extends common.AppUtils {
}
