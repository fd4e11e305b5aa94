package ixtarix

/** Why a connect, send or request of [Ixtarix] failed. */
sealed class IxtarixError {
    data class Timeout(val timeoutInMillis: Long) : IxtarixError()
    object NotConnected : IxtarixError()
    data class ConnectionFailed(val message: String) : IxtarixError()
    data class SendFailed(val message: String) : IxtarixError()
}
