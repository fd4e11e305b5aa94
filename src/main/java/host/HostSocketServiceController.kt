/*
 * Carries out host actions in a meeting: kicking, muting audio or video, and pinning or unpinning
 * peers. It encodes each request through the message's ADAPTER and sends it over the socket API.
 * Mute calls go through two request/response helpers that decode the reply and report true only
 * when its status is "success". Pin and unpin use a send-only helper that reports true unless
 * sending throws. Kick calls check the local host permissions, remove peers from the media room
 * through the room joiner, and only then send a kick event on the socket. Every public method
 * turns a failure or a caught exception into a Result.Failure with an action-specific SdkError
 * code.
 */
package host

import app.meeting.MeetingFlags as ErrorCode
import app.meeting.Result
import app.meeting.SdkError
import controllers.RoomJoiner
import room.KickPeersRequest
import media.edge.GlobalPeerPinningRequest
import media.edge.HostMediaControlForAllPeerRequest
import media.edge.HostMediaControlForAllPeerResponse
import media.edge.HostMediaControlForPeerRequest
import media.edge.HostMediaControlForPeerResponse
import logging.SdkLogger
import preset.HostPermissions
import socket.SocketApi
import socket.SocketEvents
import models.MediaKind

class HostSocketServiceController(
        private val selfHostPermissions: HostPermissions,
        private val socketService: SocketApi,
        private val mediaRoomController: RoomJoiner,
) : HostController {

    /** Host Control */
    private suspend fun hostControlForAll(kind: MediaKind) : Boolean {
        SdkLogger.debug("AcmeHost::hostControlForAll::kind::${kind.name}")
        var result = false

        try {
            // Exactly one flag is set from the kind: Audio gives audio=true and video=false, Video
            // gives false and true, and any other kind sends both flags as false.
            val audio = kind == MediaKind.Audio
            val video = kind == MediaKind.Video
            val request = HostMediaControlForAllPeerRequest(audio, video, false)

            val response = socketService.requestResponse(
                SocketEvents.Event.HOST_CONTROL_ALL_PEERS.id,
                HostMediaControlForAllPeerRequest.ADAPTER.encode(request)
            )

            // A null response, or any status other than the exact string "success", leaves result
            // false. A decode error is caught below and also yields false.
            if (response != null && HostMediaControlForAllPeerResponse.ADAPTER.decode(response).status == "success") {
                result = true
            }
        } catch (e: java.lang.Exception) {
            SdkLogger.logException("HostSocketService::" + "host_control_for_all_failed::", e)
        }

        return result
    }

    private suspend fun hostControlForPeer(peerId: String, kind: MediaKind) : Boolean {
        SdkLogger.debug("AcmeHost::hostControlForPeer::kind::${kind.name}::$peerId")
        var result = false

        try {
            // The flags follow the same mapping as in hostControlForAll, but the request also
            // carries the target peer id.
            val audio = kind == MediaKind.Audio
            val video = kind == MediaKind.Video
            val request = HostMediaControlForPeerRequest(peerId, audio, video, false)

            val response = socketService.requestResponse(
                SocketEvents.Event.HOST_CONTROL_PEER.id,
                HostMediaControlForPeerRequest.ADAPTER.encode(request)
            )

            if (response != null && HostMediaControlForPeerResponse.ADAPTER.decode(response).status == "success") {
                result = true
            }
        } catch (e: java.lang.Exception) {
            SdkLogger.logException("HostSocketService::host_control_for_peer_failed::", e)
        }

        return result
    }

    // An empty peer id clears the global pin
    private suspend fun pinPeerInternal(peerId: String = "") : Boolean {
        // Starts true and drops to false only when send throws. No reply is awaited, so true means
        // the event was handed to the socket, not that the pin took effect.
        var result = true

        try {
            socketService.send(
                SocketEvents.Event.GLOBAL_PIN_PEER.id,
                GlobalPeerPinningRequest.ADAPTER.encode(GlobalPeerPinningRequest(peerId))
            )
        } catch (e: java.lang.Exception) {
            SdkLogger.logException("HostSocketService::pin_peer_failed::", e)
            result = false
        }

        return result
    }

    override suspend fun kickPeer(peerId: String): Result<Unit, SdkError> {
        logger.debug("AcmeHost::kickPeer::${peerId}")

        // The permission check is local and runs before any network call, so a host without kick
        // permission never reaches the media room or the socket.
        if (!selfHostPermissions.canKickPeers()) {
            logger.warn("HostController::kickPeer::self not permitted")
            return Result.Failure(SdkError(ErrorCode.Kick_Peer, "Unauthorized: User does not have permission to kick peers."))
        }

        try {
            // Removal from the media room runs first. If it returns false, the socket-level kick
            // below is never sent.
            val status = mediaRoomController.removePeer(peerId)
            if (!status) {
                logger.warn("HostController::kickPeer::failed to kick peer ${peerId} from media room")
                return Result.Failure(SdkError(ErrorCode.Kick_Peer, "failed to kick peer ${peerId}"))
            }
            // kick in socket level
            val data = KickPeersRequest(peerIds = listOf(peerId))

            // If this send throws, the catch returns Failure even though the peer has already been
            // removed from the media room by the step above.
            socketService.send(
                SocketEvents.PeerEvent.KICK.id,
                KickPeersRequest.ADAPTER.encode(data),
            )

            return Result.Success(Unit)
        } catch (e: java.lang.Exception) {
            SdkLogger.logException("AcmeParticipant::kick_peer_failed::", e)
            return Result.Failure(SdkError(ErrorCode.Kick_Peer, "HostSocketService::kick_peer_failed: and raised Exception"))
        }
    }

    override suspend fun kickAll(): Result<Unit, SdkError> {
        logger.debug("AcmeHost::kickAll")

        if (!selfHostPermissions.canKickPeers()) {
            logger.warn("HostController::kickAll::self not permitted")
            return Result.Failure(SdkError(ErrorCode.Kick_All, "Unauthorized: User does not have permission to kick peers."))
        }

        try {

            // Follows the same order as kickPeer: all peers are removed from the media room before
            // the KICK_ALL event is sent with a null payload.
            val status = mediaRoomController.removeAllPeers()
            if (!status) {
                logger.warn("HostController::kickAll::failed to kick all from media room")
                return Result.Failure(SdkError(ErrorCode.Kick_All, "failed to kick all participants"))
            }
            // kick in socket level
            socketService.send(
                SocketEvents.PeerEvent.KICK_ALL.id,
                null
            )

            return Result.Success(Unit)
        } catch (e: java.lang.Exception) {
            logger.logException("AcmeParticipants::kickAll", e)
            return Result.Failure(SdkError(ErrorCode.Kick_All, "HostSocketService::kick_all_failed:: with Exception"))
        }
    }

    override suspend fun muteVideo(peerId: String): Result<Unit, SdkError> {
        SdkLogger.debug("AcmeHost::muteVideo::$peerId")
        // The helper reports only true or false, so the failure carries the Mute_Video code
        // without a message.
        val result = hostControlForPeer(peerId, MediaKind.Video)
        return if (result) {
            Result.Success(Unit)
        } else {
            Result.Failure(SdkError(ErrorCode.Mute_Video))
        }
    }

    override suspend fun pinPeer(peerId: String): Result<Unit, SdkError> {
        SdkLogger.debug("AcmeHost::pinPeer::$peerId")
        val result = pinPeerInternal(peerId)
        return if (result) {
            Result.Success(Unit)
        } else {
            Result.Failure(SdkError(ErrorCode.Pin_Peer))
        }
    }

    override suspend fun muteAllAudio(muted: Boolean?): Result<Unit, SdkError> {
        SdkLogger.debug("AcmeHost::muteAllAudio::")
        // Sends the all-peers control with only the audio flag set.
        val result = hostControlForAll(MediaKind.Audio)
        return if (result) {
            Result.Success(Unit)
        } else {
            Result.Failure(SdkError(ErrorCode.Mute_All_Audio))
        }
    }

    override suspend fun muteAudio(peerId: String): Result<Unit, SdkError> {
        SdkLogger.debug("AcmeHost::muteAudio::$peerId")
        val result = hostControlForPeer(peerId, MediaKind.Audio)
        return if (result) {
            Result.Success(Unit)
        } else {
            Result.Failure(SdkError(ErrorCode.Mute_Audio))
        }
    }

    override suspend fun unpinPeer(): Result<Unit, SdkError> {
        SdkLogger.debug("AcmeHost::unpinPeer::")
        // Relies on the helper's default peer id instead of passing one. A failure maps to
        // Unpin_Peer rather than Pin_Peer.
        val result = pinPeerInternal()
        return if (result) {
            Result.Success(Unit)
        } else {
            Result.Failure(SdkError(ErrorCode.Unpin_Peer))
        }
    }

    /**
     * Aliases the SdkLogger object for the kick methods. Property initialisers run at
     * construction, so it is set before any method can use it.
     */
    private val logger = SdkLogger
}
