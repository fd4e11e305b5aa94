package app.meeting

import android.app.Activity
import listeners.MeetingOptionsSink
import listeners.ParticipantEventsListener
import listeners.WaitlistListener
import participants.DyteMeetingInfo
import participants.Participant
import participants.WaitlistStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import controllers.UiState
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import support.Meeting
import support.MeetingPlatform
import waitlist.WaitlistedParticipant
import java.util.concurrent.CopyOnWriteArrayList

/** A meeting over the room node, from MeetingClient, against the meeting server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MeetingClientTest {

    private val platforms = HashMap<MeetingClient, MeetingPlatform>()

    private fun client(): MeetingClient {
        val platform = MeetingPlatform(Robolectric.buildActivity(Activity::class.java).setup().get())
        return MeetingClient(platform).also { platforms[it] = platform }
    }

    /** Records what a participant's app hears. */
    class Heard : MeetingOptionsSink, ParticipantEventsListener, WaitlistListener {
        val said = CopyOnWriteArrayList<String>()
        val waiting = CopyOnWriteArrayList<WaitlistedParticipant>()
        override fun onWaitlistStatusChanged(status: WaitlistStatus) { said += "waitlist $status" }
        override fun onAudioStateChanged(enabled: Boolean) { said += "audio $enabled" }
        override fun onRemovedFromMeeting() { said += "removed" }
        override fun onRoomMessage(type: String, payload: Map<String, Any>) { said += "message $type $payload" }
        override fun onParticipantJoin(participant: Participant) { said += "joined ${participant.name}" }
        override fun onParticipantLeave(participant: Participant) { said += "left ${participant.name}" }
        override fun onParticipantPinned(participant: Participant) { said += "pinned ${participant.name}" }
        override fun onActiveSpeakerChanged(participant: Participant) { said += "speaking ${participant.name}" }
        override fun onPeerAdded(participant: WaitlistedParticipant) { waiting += participant }
    }

    private fun listen(client: MeetingClient) = Heard().also {
        client.addSelfListener(it); client.addParticipantListener(it); client.addWaitlistListener(it)
    }

    /** The teacher joins the chemistry room, then lets the student in. */
    private fun classroom(): List<Pair<MeetingClient, Heard>> {
        Meeting.server
        val meena = client(); val meenaHeard = listen(meena)
        val meenaJoined = join(meena, "p-meena")
        Meeting.waitFor("the host's join") { meenaJoined[0] }
        val ravi = client(); val raviHeard = listen(ravi)
        val raviJoined = join(ravi, "p-ravi2")
        Meeting.waitFor("the waiting request") { meenaHeard.waiting.isNotEmpty() }
        meenaHeard.waiting.last().acceptWaitListedRequest()
        Meeting.waitFor("the student let in") { raviJoined[0] }
        Meeting.waitFor("the student in the roster") { meenaHeard.said.contains("joined Ravi Kumar") }
        return listOf(meena to meenaHeard, ravi to raviHeard)
    }

    private fun roster(client: MeetingClient) = client.getParticipantsModule().joined

    private fun join(client: MeetingClient, participant: String): BooleanArray {
        val joined = BooleanArray(2)
        client.init(DyteMeetingInfo(Meeting.token(participant)))
        client.joinRoom({ joined[0] = true }, { joined[1] = true })
        return joined
    }

    @Test
    fun theHostLetsAWaitingStudentInAndSeesHimJoin() {
        Meeting.server
        val meena = client()
        val roster = CopyOnWriteArrayList<String>()
        meena.addParticipantListener(object : ParticipantEventsListener {
            override fun onParticipantJoin(participant: Participant) { roster += participant.name }
        })
        val waiting = CopyOnWriteArrayList<WaitlistedParticipant>()
        meena.addWaitlistListener(object : WaitlistListener {
            override fun onPeerAdded(participant: WaitlistedParticipant) { waiting += participant }
        })
        val meenaJoined = join(meena, "p-meena")
        Meeting.waitFor("the host's join") { meenaJoined[0] }

        val ravi = client()
        val statuses = CopyOnWriteArrayList<WaitlistStatus>()
        ravi.addSelfListener(object : MeetingOptionsSink {
            override fun onWaitlistStatusChanged(status: WaitlistStatus) { statuses += status }
        })
        val raviJoined = join(ravi, "p-ravi2")
        Meeting.waitFor("the waiting request") { waiting.isNotEmpty() }
        assertEquals("Ravi Kumar", waiting[0].name)
        assertTrue(!raviJoined[0])

        waiting[0].acceptWaitListedRequest()
        Meeting.waitFor("the student let in") { raviJoined[0] }
        assertEquals(listOf(WaitlistStatus.ACCEPTED), statuses)
        Meeting.waitFor("the student in the host's roster") { roster.contains("Ravi Kumar") }
        meena.release(); ravi.release()
    }

    @Test
    fun aRejectedStudentIsToldAndStaysOut() {
        Meeting.server
        val meena = client(); val meenaHeard = listen(meena)
        val meenaJoined = join(meena, "p-meena")
        Meeting.waitFor("the host's join") { meenaJoined[0] }
        val ravi = client(); val raviHeard = listen(ravi)
        val raviJoined = join(ravi, "p-ravi2")
        Meeting.waitFor("the waiting request") { meenaHeard.waiting.isNotEmpty() }
        meenaHeard.waiting[0].rejectWaitListedRequest()
        Meeting.waitFor("the refusal") { raviHeard.said.contains("waitlist REJECTED") }
        assertTrue(!raviJoined[0] && !raviJoined[1])
        assertTrue(roster(meena).none { it.name == "Ravi Kumar" })
        meena.release(); ravi.release()
    }

    @Test
    fun theStudentUnmutesAndTheHostMutesHim() {
        val (meena, ravi) = classroom()
        ravi.first.getAudioModule().enableAudio()
        Meeting.waitFor("the unmute echo") { ravi.second.said.contains("audio true") }
        Meeting.waitFor("the host hearing him") { roster(meena.first).first { it.name == "Ravi Kumar" }.audioEnabled }
        val student = roster(meena.first).first { it.name == "Ravi Kumar" }
        runBlocking { student.hostController.muteAudio(student.id) }
        Meeting.waitFor("the server's mute") { ravi.second.said.contains("audio false") }
        assertTrue(Meeting.server.seen.contains("roomnode muteSelfAudio ${ravi.first.getAudioModule().id}"))
        meena.first.release(); ravi.first.release()
    }

    @Test
    fun theHostPinsTheStudentThenRemovesHim() {
        val (meena, ravi) = classroom()
        val student = roster(meena.first).first { it.name == "Ravi Kumar" }
        runBlocking { student.hostController.pinPeer(student.id) }
        Meeting.waitFor("the pin") { ravi.second.said.contains("pinned Ravi Kumar") && meena.second.said.contains("pinned Ravi Kumar") }
        runBlocking { student.hostController.kickPeer(student.id) }
        Meeting.waitFor("the removal") { ravi.second.said.contains("removed") }
        Meeting.waitFor("the leave") { meena.second.said.contains("left Ravi Kumar") }
        meena.first.release(); ravi.first.release()
    }

    @Test
    fun speakersSpotlightAndRoomMessagesReachEveryone() {
        val (meena, ravi) = classroom()
        val studentId = ravi.first.getAudioModule().id
        runBlocking {
            Meeting.server.roomNode.pushToRoom("chemistry-doubts", "activeSpeaker", Json.parseToJsonElement("""{"peerId":"$studentId","volume":80}"""))
            Meeting.server.roomNode.pushToRoom("chemistry-doubts", "roomMessage", Json.parseToJsonElement(
                """{"payload":{"roomMessageType":"spotlight","currentTab":{"id":"$studentId","type":"screenshare"}}}"""))
            Meeting.server.roomNode.pushToRoom("chemistry-doubts", "roomMessage", Json.parseToJsonElement(
                """{"payload":{"type":"handRaise","payload":{"raised":true,"count":2,"nested":{"a":1}}}}"""))
        }
        Meeting.waitFor("the speaker") { meena.second.said.contains("speaking Ravi Kumar") }
        val state = platforms[ravi.first]!!.getControllerContainer().uiStateHandler.state
        Meeting.waitFor("the spotlight") { (state.value as? UiState.TabChanged)?.id == studentId }
        Meeting.waitFor("the room message") { ravi.second.said.any { it.startsWith("message handRaise") } }
        assertTrue(ravi.second.said.contains("message handRaise {raised=true, count=2}"))
        meena.first.release(); ravi.first.release()
    }
}
