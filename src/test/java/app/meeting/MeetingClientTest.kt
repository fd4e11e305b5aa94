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
import support.Meeting
import support.MeetingPlatform
import waitlist.WaitlistedParticipant
import java.util.concurrent.CopyOnWriteArrayList

/** A meeting over the room node, from MeetingClient, against the meeting server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MeetingClientTest {

    private fun client(): MeetingClient =
        MeetingClient(MeetingPlatform(Robolectric.buildActivity(Activity::class.java).setup().get()))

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
}
