package ixtarix

/**
 * A sealed class defining a message that can be sent or received
 * from a Socket.
 */

sealed class Message {
  /**
   * Represents a text message to be sent or received.
   *
   * @property message a [String] representing the message
   */

  data class Text(val message: String): Message()

  /**
   * Represents a binary message (a [ByteArray]) to be sent or received.
   *
   * @property message the representation of the message in bytes
   */

  data class Binary(val message: ByteArray): Message() {
    /**
     * Generated data class equality compares ByteArray by reference, so two Binary messages with
     * identical bytes would differ without this content check.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false

      other as Binary

      return message.contentEquals(other.message)
    }

    /**
     * Content-based to stay consistent with equals.
     */
    override fun hashCode(): Int {
      return message.contentHashCode()
    }
  }
}
