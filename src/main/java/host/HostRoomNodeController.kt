/*
 * Sends host moderation actions (removing, muting, pinning and unpinning participants) as socket
 * events over a ChatConnection and waits for each reply. Each method logs the call, builds a
 * key-to-value map wrapped in an OutboundMessage, sends it through sendForResult with its own
 * event type, and passes the reply to toResult. The class holds no state besides the connection,
 * so the calls do not depend on one another.
 */
package host

import app.chat.network.ChatConnection
import app.meeting.MeetingFlags
import app.meeting.Result
import app.meeting.SdkError
import logging.SdkLogger
import message.OutboundMessage
import message.booleanValue
import message.stringValue
import events.OutboundSocketEvent

class HostRoomNodeController(private val socketController: ChatConnection) : HostController {

    // Maps a socket response to Unit on success, or to the given error on failure.
    private fun toResult(
        result: Result<String, SdkError>,
        error: SdkError
    ): Result<Unit, SdkError> {
        // The reply's string payload and the connection's own error are both dropped, so a caller
        // sees only the action-specific flag, such as Kick_Peer, and never the cause.
        return when (result) {
            is Result.Failure -> Result.Failure(error)
            is Result.Success -> Result.Success(Unit)
        }
    }
    override suspend fun kickPeer(id: String): Result<Unit, SdkError> {
        SdkLogger.debug("AcmeHost::kickPeer::" + id)
        val hashMap = HashMap<String, Any>()
        hashMap["id"] = stringValue(id)
        val result = socketController.sendForResult(
            OutboundSocketEvent.KICK_PEER,
            OutboundMessage(hashMap)
        )
        return toResult(
            result,
            SdkError(MeetingFlags.Kick_Peer)
        )

    }

    override suspend fun kickAll(): Result<Unit, SdkError> {
        SdkLogger.debug("AcmeHost::kickAll::")
        // No payload is sent here: the KICK_ALL event alone carries the request, unlike the
        // per-peer calls that send an id.
        val result = socketController.sendForResult(OutboundSocketEvent.KICK_ALL,null)
        return toResult(
            result,
            SdkError(MeetingFlags.Kick_All)
        )

    }

    override suspend fun muteVideo(id: String): Result<Unit, SdkError> {
        SdkLogger.debug("AcmeHost::muteVideo::" + id)
        val hashMap = HashMap<String, Any>()
        hashMap["id"] = stringValue(id)
        val result =  socketController.sendForResult(
            OutboundSocketEvent.MUTE_PEER_VIDEO,
            OutboundMessage(hashMap)
        )
        return toResult(
            result,
            SdkError(MeetingFlags.Mute_Video)
        )

    }

    override suspend fun pinPeer(id: String): Result<Unit, SdkError> {
        SdkLogger.debug("AcmeHost::pinPeer::" + id)
        val hashMap = HashMap<String, Any>()
        hashMap["id"] = stringValue(id)

        val result =  socketController.sendForResult(
            OutboundSocketEvent.PIN_PARTICIPANT,
            OutboundMessage(hashMap)
        )
        return toResult(
            result,
            SdkError(MeetingFlags.Pin_Peer)
        )

    }

    override suspend fun muteAllAudio(allowUnMute: Boolean?): Result<Unit, SdkError> {
        SdkLogger.debug("AcmeHost::muteAllAudio::")
        val hashMap = HashMap<String, Any>()
        // allowUnMute may be null and is passed to booleanValue unchanged; it is the only field in
        // the payload.
        hashMap["allowUnMute"] = booleanValue(allowUnMute)

        val result =  socketController.sendForResult(
            OutboundSocketEvent.MUTE_ALL_AUDIO,
            OutboundMessage(hashMap)
        )
        return toResult(
            result,
            SdkError(MeetingFlags.Mute_All_Audio)
        )

    }

    /**
     * This has the same shape as muteVideo except for the event and the flag, so a failed reply
     * can be told apart only by Mute_Audio.
     */
    override suspend fun muteAudio(id: String): Result<Unit, SdkError> {
        SdkLogger.debug("AcmeHost::muteAudio::" + id)
        val hashMap = HashMap<String, Any>()
        hashMap["id"] = stringValue(id)
        val result =  socketController.sendForResult(
            OutboundSocketEvent.MUTE_PEER_AUDIO,
            OutboundMessage(hashMap)
        )

        return toResult(
            result,
            SdkError(MeetingFlags.Mute_Audio)
        )
    }

    override suspend fun unpinPeer(): Result<Unit, SdkError> {
        SdkLogger.debug("AcmeHost::unpinPeer::")
        val hashMap = HashMap<String, Any>()
        // Unpinning reuses the PIN_PARTICIPANT event with an id built from null, so it differs
        // from pinPeer only in that id and in the Unpin_Peer error flag.
        hashMap["id"] = stringValue(null)
        val result =  socketController.sendForResult(
            OutboundSocketEvent.PIN_PARTICIPANT,
            OutboundMessage(hashMap)
        )
        return toResult(
            result,
            SdkError(MeetingFlags.Unpin_Peer)
        )

    }

}
