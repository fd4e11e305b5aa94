package dyte.io.uikit.screens

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.meeting.MeetingClient
import com.spbmacademy.courses.R
import dyte.io.uikit.screens.meetingoptions.DyteMeetingOptionBottomSheet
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

    private fun open(token: String): DyteMeetingActivity = screen(token).get()

    private fun screen(token: String): org.robolectric.android.controller.ActivityController<DyteMeetingActivity> {
        Meeting.server
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val on = Option(disabled = false)
        clients += DyteMeetingBuilder.build(UiKitInfo(host, DyteMeetingInfo(token), Config(Ui(on, on, on, on)))).create()
        return Robolectric.buildActivity(DyteMeetingActivity::class.java).setup()
    }

    private fun DyteMeetingActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun theTeacherJoinsTheGroupCallAndBackAsksBeforeLeaving() {
        val screen = open(Meeting.token("p-asha"))
        assertTrue(screen.shows(R.id.clLoader))
        Meeting.waitFor("the group call") { screen.supportFragmentManager.findFragmentByTag("DyteGroupCallFragment") != null }
        assertTrue(screen.shows(R.id.fragmentContainer) && !screen.shows(R.id.clLoader))
        val stage = screen.supportFragmentManager.findFragmentByTag("DyteGroupCallFragment") as DyteGroupCallFragment
        assertEquals("Physics: Laws of Motion", ((stage.view as android.view.ViewGroup).getChildAt(0) as TextView).text.toString())

        screen.onBackPressedDispatcher.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
    }

    private fun grid(screen: DyteMeetingActivity) = screen.supportFragmentManager.findFragmentByTag("DyteGroupCallFragment")!!
        .requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvPeers)

    private fun androidx.recyclerview.widget.RecyclerView.names() = (adapter as grid.ParticipantAdapter).currentList.map { it.participant.name }.sorted()

    @Test
    fun theGridOfAnEdgeRoomShowsWhoJoinsAndDropsWhoLeaves() {
        val screen = open(Meeting.token("p-asha"))
        Meeting.waitFor("the group call") { screen.supportFragmentManager.findFragmentByTag("DyteGroupCallFragment") != null }
        Meeting.waitFor("the teacher's grid") { grid(screen).adapter != null && grid(screen).names() == listOf("Asha Rao") }
        val student = app.meeting.MeetingClientFactory.create(Robolectric.buildActivity(Activity::class.java).setup().get()).also { clients += it }
        student.init(DyteMeetingInfo(Meeting.token("p-ravi")))
        student.joinRoom({}, {})
        Meeting.waitFor("the student's tile") { grid(screen).names() == listOf("Asha Rao", "Ravi Kumar") }
        student.leaveRoom()
        Meeting.waitFor("the student's tile gone") { grid(screen).names() == listOf("Asha Rao") }
    }

    @Test
    fun aGridTakenOffTheScreenNoLongerFollowsTheRoom() {
        val screen = open(Meeting.token("p-asha"))
        Meeting.waitFor("the teacher's grid") { screen.supportFragmentManager.findFragmentByTag("DyteGroupCallFragment") != null && grid(screen).adapter != null && grid(screen).names() == listOf("Asha Rao") }
        val gone = grid(screen)
        screen.supportFragmentManager.run { beginTransaction().remove(findFragmentByTag("DyteGroupCallFragment")!!).commitNow() }
        val student = app.meeting.MeetingClientFactory.create(Robolectric.buildActivity(Activity::class.java).setup().get()).also { clients += it }
        student.init(DyteMeetingInfo(Meeting.token("p-ravi")))
        student.joinRoom({}, {})
        Meeting.waitFor("the student in the teacher's room") { clients.first().getParticipantsModule().distinct.size == 2 }
        Thread.sleep(500)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf("Asha Rao"), gone.names())
    }

    @Test
    fun theHostsPinShowsHerInPlaceOfTheStudentsGridUntilUnpinned() {
        val screen = open(Meeting.token("p-ravi"))
        Meeting.waitFor("the student's grid") { screen.supportFragmentManager.findFragmentByTag("DyteGroupCallFragment") != null && grid(screen).adapter != null }
        val teacher = app.meeting.MeetingClientFactory.create(Robolectric.buildActivity(Activity::class.java).setup().get()).also { clients += it }
        val joined = BooleanArray(1)
        teacher.init(DyteMeetingInfo(Meeting.token("p-asha")))
        teacher.joinRoom({ joined[0] = true }, {})
        Meeting.waitFor("the teacher") { joined[0] }
        kotlinx.coroutines.runBlocking { teacher.self.hostController.pinPeer(teacher.self.id) }
        val pinned = (grid(screen).parent as View).findViewById<android.view.ViewGroup>(R.id.dvpFloating)
        Meeting.waitFor("the pinned view") { pinned.isShown && !grid(screen).isShown }
        assertEquals("Asha Rao", (pinned.getChildAt(pinned.childCount - 1) as TextView).text.toString())
        assertTrue((grid(screen).parent as View).findViewById<View>(R.id.ivPinned).isShown)
        kotlinx.coroutines.runBlocking { teacher.self.hostController.unpinPeer() }
        Meeting.waitFor("the grid again") { grid(screen).isShown && !pinned.isShown }
    }

    @Test
    fun theScreensComponentsLiveOnWhenItResumesAndGoOnceWhenItCloses() {
        val destroyed = IntArray(1)
        val component = object : uikit.UiKitComponent { override fun onDestroy() { destroyed[0]++ } }
        uikit.UiKitState.register(component)
        val controller = screen(Meeting.token("p-asha"))
        val screen = controller.get()
        Meeting.waitFor("the group call") { screen.supportFragmentManager.findFragmentByTag("DyteGroupCallFragment") != null }
        assertEquals(0, destroyed[0])
        screen.finish()
        controller.pause().stop().destroy()
        assertEquals(1, destroyed[0])
        assertTrue(component !in uikit.UiKitState.components())
    }

    private fun options(screen: DyteMeetingActivity): DyteMeetingOptionBottomSheet {
        Meeting.waitFor("the group call") { screen.supportFragmentManager.findFragmentByTag("DyteGroupCallFragment") != null }
        val stage = screen.supportFragmentManager.findFragmentByTag("DyteGroupCallFragment")!!
        ((stage.view as android.view.ViewGroup).getChildAt(2)).performClick()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        return stage.childFragmentManager.findFragmentByTag("options") as DyteMeetingOptionBottomSheet
    }

    private fun DyteMeetingOptionBottomSheet.tap(id: Int): DyteMeetingOptionBottomSheet {
        requireView().findViewById<View>(id).performClick()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        return this
    }

    @Test
    fun theTeachersOptionsRecordAndOpenTheRosterAndTheChat() {
        val sheet = options(open(Meeting.token("p-asha")))
        val label = sheet.requireView().findViewById<TextView>(R.id.tvRecording)
        assertEquals("Start recording", label.text.toString())
        sheet.tap(R.id.rlRecording)
        Meeting.waitFor("the recording") { label.text.toString() == "Stop recording" }
        sheet.tap(R.id.rlRecording)
        Meeting.waitFor("the recording stopped") { label.text.toString() == "Start recording" }

        val roster = sheet.tap(R.id.rlParticipant).childFragmentManager.fragments.last() as participants.ParticipantsBottomSheet
        assertTrue((roster.requireView() as android.view.ViewGroup).let { v -> (0 until v.childCount).any { (v.getChildAt(it) as TextView).text == "Asha Rao" } })
        assertTrue(sheet.tap(R.id.rlChat).childFragmentManager.fragments.last() is dyte.io.uikit.screens.chat.ChatBottomSheet)
        sheet.tap(R.id.rlSettings)
        assertTrue(sheet.childFragmentManager.fragments.last() is ui.settings.SettingsDialogFragment)
    }

    @Test
    fun overTheRoomNodeTheTeachersLabelAndTheStudentsStateFollowTheRecordingFromStartToStop() {
        val sheet = options(open(Meeting.token("p-meena-rev")))
        val label = sheet.requireView().findViewById<TextView>(R.id.tvRecording)
        assertEquals("Start recording", label.text.toString())
        val student = app.meeting.MeetingClientFactory.create(Robolectric.buildActivity(Activity::class.java).setup().get()).also { clients += it }
        student.init(DyteMeetingInfo(Meeting.token("p-ravi-rev")))
        student.joinRoom({}, {})
        // with a host present the room records: her label and his state follow it
        val recording = { student.getRecordingModule().currentState() }
        Meeting.waitFor("the recording at both ends") { label.text.toString() == "Stop recording" && recording() == controllers.RecordingState.RECORDING }
        val stops = { Meeting.server.seen.count { it.startsWith("PUT /v2/recordings/") } }
        val before = stops()
        sheet.tap(R.id.rlRecording)
        Meeting.waitFor("the stop at both ends") { label.text.toString() == "Start recording" && recording() == controllers.RecordingState.IDLE }
        assertEquals(before + 1, stops())
    }

    @Test
    fun aStudentsOptionsHaveNoRecordingAndMarkNewChat() {
        val sheet = options(open(Meeting.token("p-ravi")))
        val shown = { id: Int -> sheet.requireView().findViewById<View>(id).visibility == View.VISIBLE }
        assertTrue(!shown(R.id.rlRecording) && !shown(R.id.rlMuteAll) && !shown(R.id.rlPlugins) && shown(R.id.rlChat))

        val teacher = app.meeting.MeetingClientFactory.create(Robolectric.buildActivity(Activity::class.java).setup().get()).also { clients += it }
        val joined = BooleanArray(1)
        teacher.init(DyteMeetingInfo(Meeting.token("p-asha")))
        teacher.joinRoom({ joined[0] = true }, {})
        Meeting.waitFor("the teacher") { joined[0] }
        kotlinx.coroutines.runBlocking { teacher.getChatModule().sendTextMessage("Open page 12") }
        Meeting.waitFor("the new-chat badge") { shown(R.id.newChat) }
        sheet.tap(R.id.rlChat)
        assertTrue(!shown(R.id.newChat))
    }

    private fun settings(screen: DyteMeetingActivity, tag: String): android.view.View {
        Meeting.waitFor("the stage") { screen.supportFragmentManager.findFragmentByTag(tag) != null }
        val stage = screen.supportFragmentManager.findFragmentByTag(tag)!!
        ((stage.view as android.view.ViewGroup).getChildAt(1)).performClick()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        return (stage.childFragmentManager.findFragmentByTag("settings") as androidx.fragment.app.DialogFragment).requireView()
    }

    private fun android.view.View.spinner(id: Int) = findViewById<android.widget.Spinner>(id)
    private fun android.widget.Spinner.items() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    @Test
    fun theSettingsListTheCamerasAndSpeakersAndPickACamera() {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
            .grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        val screen = open(Meeting.token("p-asha"))
        val sheet = settings(screen, "DyteGroupCallFragment")
        val cameras = sheet.spinner(R.id.spVideoSource)
        assertEquals(listOf("FRONT", "BACK"), cameras.items())
        assertTrue(sheet.spinner(R.id.spAudioSource).items().contains("SPEAKER_PHONE"))
        assertTrue(sheet.findViewById<View>(R.id.clVideoSpinner).isEnabled)
        cameras.setSelection(1)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Meeting.waitFor("the back camera") { clients.last().self.videoDevice?.type == participants.CameraFacing.BACK }
    }

    @Test
    fun aStudentWithoutCameraRightsCannotPickACamera() {
        val screen = open(Meeting.token("p-ravi"))
        val sheet = settings(screen, "DyteGroupCallFragment")
        assertTrue(!sheet.findViewById<View>(R.id.clVideoSpinner).isEnabled && !sheet.findViewById<View>(R.id.tvCameraLable).isEnabled)
        assertTrue(sheet.spinner(R.id.spAudioSource).items().isNotEmpty())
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
