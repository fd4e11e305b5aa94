package ixtarix

/**
 * The various states of connection the Ixtarix client can be in.
 */

sealed class ConnectionState {
  /**
   * Client is currently attempt to connect to the server.
   */

  object Connecting: ConnectionState()

  /**
   * Client has successfully connected to the server.
   */

  object Connected: ConnectionState()

  /**
   * Client has decided to voluntarily close the connection to the server.
   */

  object Closing: ConnectionState()

  /**
   * Client connection has been closed either voluntarily or by the server.
   */

  object Closed: ConnectionState()

  /**
   * Client has disconnected from the server during normal operation after
   * having successfully connected.
   *
   * @property code a numeric code indicating the reason for closure
   * @property reason a string representing the reason for the socket's clsoure
   */

  data class Disconnected(val code: Int, val reason: String): ConnectionState()

  /**
   * Client is currently trying to reconnect to the server following a server
   * disconnection.
   */

  object Reconnecting: ConnectionState()

  /**
   * Client has successfully reconnected to the server after having disconnected
   * from it.
   */

  object Reconnected: ConnectionState()

  /**
   * Client has made a reconnection attempt after a disconnection from the server
   * that has failed.
   *
   * @property attemptNumber the number of this failed reconnection attempt
   */

  data class ReconnectAttemptFailed(val attemptNumber: Int): ConnectionState()

  /**
   * Client is currently attempting to reconnect to the server.
   *
   * @property attemptNumber the number of this reconnection attempt
   */

  data class AttemptingReconnect(val attemptNumber: Int): ConnectionState()
}
