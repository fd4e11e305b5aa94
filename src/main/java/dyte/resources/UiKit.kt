package dyte.resources

import app.meeting.MeetingClient
import listener.DyteListener
import listeners.ChatEventsListener
import listeners.PollEventsListener
import participants.Participant
import waitlist.ChatMessage
import waitlist.Poll

/** The meeting UI's shared state: its meeting, and whether chat, polls and the roster have news not seen yet. */
object UiKit {
    private var watched: MeetingClient? = null
    @Volatile private var newChatMessages = false
    @Volatile private var newPolls = false
    @Volatile private var newParticipants = false

    /** Starts following the meeting that the UI kit was built for, once per meeting. */
    fun state(): UiKit {
        val client = SdkHolder.getMeetingClient()
        if (watched !== client) {
            watched = client
            newChatMessages = false
            newPolls = false
            newParticipants = false
            client.addChatListener(object : ChatEventsListener {
                override fun onNewChatMessage(message: ChatMessage) { newChatMessages = true }
            })
            client.addPollListener(object : PollEventsListener {
                override fun onNewPoll(poll: Poll) { newPolls = true }
            })
            client.addParticipantListener(object : DyteListener {
                override fun onParticipantJoin(participant: Participant) { newParticipants = true }
            })
        }
        return this
    }

    fun meeting(): MeetingClient = SdkHolder.getMeetingClient()

    fun hasNewChatMessages() = newChatMessages
    fun hasNewPolls() = newPolls
    fun hasNewParticipants() = newParticipants

    fun clearNewChatMessages() { newChatMessages = false }
    fun clearNewPolls() { newPolls = false }
    fun clearNewParticipants() { newParticipants = false }
}
