package dyte.io.uikit.screens

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.meeting.MeetingClient
import com.spbmacademy.courses.R
import groupcall.DyteGroupCallFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import participants.DyteMeetingInfo
import support.Meeting
import uikit.Config
import uikit.DyteMeetingBuilder
import uikit.Option
import uikit.Ui
import uikit.UiKitInfo

/** The UI kit's meeting screen against the meeting server stand-in. */
@RunWith(RobolectricTestRunner::class)
class DyteMeetingActivityTest {
    private val clients = ArrayList<MeetingClient>()

    @After
    fun leave() {
        clients.forEach { it.release() }
        Meeting.waitFor("everyone to leave") { Meeting.server.connectedPeers() == 0 }
    }

    private fun open(token: String): DyteMeetingActivity {
        Meeting.server
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val on = Option(disabled = false)
        clients += DyteMeetingBuilder.build(UiKitInfo(host, DyteMeetingInfo(token), Config(Ui(on, on, on, on)))).create()
        return Robolectric.buildActivity(DyteMeetingActivity::class.java).setup().get()
    }

    private fun DyteMeetingActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun theTeacherJoinsTheGroupCallAndBackAsksBeforeLeaving() {
        val screen = open(Meeting.token("p-asha"))
        assertTrue(screen.shows(R.id.clLoader))
        Meeting.waitFor("the group call") { screen.supportFragmentManager.findFragmentByTag("DyteGroupCallFragment") != null }
        assertTrue(screen.shows(R.id.fragmentContainer) && !screen.shows(R.id.clLoader))
        val stage = screen.supportFragmentManager.findFragmentByTag("DyteGroupCallFragment") as DyteGroupCallFragment
        assertEquals("Physics: Laws of Motion", (stage.view as TextView).text.toString())

        screen.onBackPressedDispatcher.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aStudentWaitsForTheHostAndARefusedTokenShowsTheError() {
        val waiting = open(Meeting.token("p-ravi3"))
        Meeting.waitFor("the waiting room") { waiting.shows(R.id.clWaitListContainer) }
        assertTrue(waiting.shows(R.id.clWaitingContainer) && !waiting.shows(R.id.clRejectedContainer))

        val refused = open("not-a-token")
        Meeting.waitFor("the error") { refused.shows(R.id.clError) }
        assertTrue(!refused.shows(R.id.clLoader))
    }
}
