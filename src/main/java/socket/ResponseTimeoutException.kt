/*
 * Unchecked exception that requestResponse throws when a socket request times out.
 */
package socket

class ResponseTimeoutException(override val message: String) : RuntimeException(message)
