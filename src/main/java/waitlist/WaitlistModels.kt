package waitlist

import controllers.ParticipantController

/** What a participant may send and whether it is hidden or waits to be let in. */
data class ParticipantFlags(
    val canProduceVideo: Boolean,
    val canProduceAudio: Boolean,
    val hidden: Boolean,
    val isWaitlisted: Boolean = false,
    val isAwaitingApproval: Boolean = false,
) {
    val isHidden: Boolean get() = hidden
}

/** Anyone in the meeting, joined or waiting. */
open class BaseParticipant(
    open var id: String,
    open val userId: String,
    open var name: String,
    val customId: String?,
    val hidden: Boolean,
    open val customData: String?,
    open val flags: ParticipantFlags,
    open val presetName: String,
    val participantController: ParticipantController,
) {
    fun getParticipantId(): String = id
}

/** A plugin a host shows to the room. */
class WaitlistPlugin(val id: String, val name: String)

/** A plugin open in the meeting, shown in its own web page; the app's messages reach the page. */
class Plugin(override val id: String, val name: String, val webView: android.webkit.WebView) : plugin.MeetingPlugin {
    override fun send(eventName: String, data: Map<String, Any>) =
        webView.evaluateJavascript("window.postMessage(${org.json.JSONObject(data + ("type" to eventName))}, '*')", null)
}

/** A poll of the meeting. */
class Poll(val id: String, val question: String)
