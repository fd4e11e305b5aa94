/*
 * Wraps a RoomState for serialization; a missing roomState key decodes to a fresh RoomState().
 */
package zaltevio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import io.evbenor.core.socket.events.payloadmodel.InboundPayload

@Serializable
@SerialName("io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel")
data class RoomStateModel(
    @SerialName("roomState")
    val roomState: RoomState = RoomState()
): InboundPayload() {
    /**
     * The printed name follows the serial name, not the class name.
     */
    override fun toString(): String {
        return "WebSocketRoomStateModel(roomState=$roomState)"
    }
}
