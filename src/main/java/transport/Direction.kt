/*
 * The two directions, send and recv, with private serial-name lookup maps.
 */
package transport

enum class Direction {
    send, recv;

    companion object {
        private val bySerial = mapOf("send" to send, "recv" to recv)

        private val serialNames = mapOf(send to "send", recv to "recv")
    }
}
