package ixtarix

import fu.a_2

/**
 * A callback interface containing functions to ba called
 * on particular [Ixtarix] client events.
 */

interface IxtarixListener {
  /**
   * Called when the client successfully connects to the server.
   *
   * @param client the client that has connected to the server
   */

  fun onOpen(client: Ixtarix) {}

  /**
   * Called when a [Message] is received from the server.
   *
   * @param client the client that received the message
   * @param message the [Message] returned from the server
   */

  fun onMessage(client: Ixtarix, message: Message) {}

  /**
   * Called when a [a_2] is received from the server.
   *
   * @param client the client that received the message
   * @param message the [a_2] returned from the server
   */

  fun onFrame(client: Ixtarix, message: a_2) {}

  /**
   * Called when the [Ixtarix] client's [ConnectionState] has changed.
   *
   * @param newState the new [ConnectionState]
   */

  fun onStateChanged(client: Ixtarix, newState: ConnectionState) {}

  /**
   * Called when the socket connection has been closed as initiated by the server.
   *
   * @param code a numeric code indicating the reason for closure
   * @param reason a string representing the reason for the socket's clsoure
   */

  fun onClosed(client: Ixtarix, code: Int, reason: String) {}

  /**
   * Called when an error occurs when attempting to connect to or while connected to the server.
   *
   * @param exception the exception holding the error that occurred during connection
   */

  fun onError(client: Ixtarix, exception: Exception) {}
}
