package ixtarix

/**
 * Configuration options for setting various properties of [Ixtarix].
 *
 * @property pingTimeoutInMillis timeout value following a ping frame after which client is deemed to have disconnected
 * @property responseTimeoutInMillis timeout value following a client message after which client is deemed to have disconnected
 * @property maxReconnectionAttempts number of attempts which the client should try to reconnect to the server
 * @property disconnectOnPingTimeout whether or not the client should disconnect on a ping timeout
 * @property autoReconnect whether or not the client should auto-reconnect when it is disconnected during normal operation
 * @property retryConnectionOnFailure whether or not the client should keep retrying to connect to the server if a connection attempt fails
 * @property keepAlive whether or not the client should keep the connection alive with pings
 * @property dropFramesWhenConnecting whether frames sent while connecting fail at once instead of waiting for the connection
 * @property requestsFailWhenDisconnected whether requests fail at once while the client is not connected
 */

data class IxtarixConfiguration(
  val pingTimeoutInMillis: Long = 30_000L,
  val responseTimeoutInMillis: Long = 20_000L,
  val maxReconnectionAttempts: Int = 10,
  val disconnectOnPingTimeout: Boolean = true,
  val autoReconnect: Boolean = true,
  val retryConnectionOnFailure: Boolean = false,
  val keepAlive: Boolean = true,
  val dropFramesWhenConnecting: Boolean = true,
  val requestsFailWhenDisconnected: Boolean = false
)
