package host

import app.meeting.Result
import app.meeting.SdkError

/** What a host may do to the others. */
interface HostController {
    suspend fun kickPeer(peerId: String): Result<Unit, SdkError>
    suspend fun kickAll(): Result<Unit, SdkError>
    suspend fun muteVideo(peerId: String): Result<Unit, SdkError>
    suspend fun muteAudio(peerId: String): Result<Unit, SdkError>
    suspend fun muteAllAudio(muted: Boolean?): Result<Unit, SdkError>
    suspend fun pinPeer(peerId: String): Result<Unit, SdkError>
    suspend fun unpinPeer(): Result<Unit, SdkError>
}
