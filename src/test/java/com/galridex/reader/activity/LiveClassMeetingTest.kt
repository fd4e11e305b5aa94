package com.galridex.reader.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import activespeaker.ActiveSpeakerFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.spbmacademy.courses.R
import dyte.io.uikit.screens.chat.ChatFragment
import dyte.io.uikit.view.DyteErrorView
import dyte.io.uikit.view.DyteInputField
import dyte.io.uikit.view.DyteLoaderView
import dyte.resources.SdkHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import support.AppTest
import support.Meeting

/** The live class's meeting screen, as the lobby starts it, against the meeting server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveClassMeetingTest {

    private val others = ArrayList<app.meeting.MeetingClient>()

    @After
    fun leave() {
        (others + SdkHolder.getMeetingClient()).forEach { it.release() }
        Meeting.waitFor("everyone to leave") { Meeting.server.connectedPeers() == 0 }
    }

    private fun open(token: String, courseId: String = "quantaptitude", itemId: String = "qlive"): ActivityController<DyteMeetingActivity> {
        Meeting.server
        val intent = Intent(RuntimeEnvironment.getApplication(), DyteMeetingActivity::class.java)
            .putExtra("DYTE_PARTICIPANT_AUTH_TOKEN", token).putExtra("COURSE_ID", courseId).putExtra("ITEM_ID", itemId)
        return Robolectric.buildActivity(DyteMeetingActivity::class.java, intent).setup()
    }

    private fun DyteMeetingActivity.shown() = findViewById<FrameLayout>(R.id.clContainer).getChildAt(0)

    @Test
    fun aStudentJoinsTheLiveClassWebinarLeavesFromTheSheetOnBackAndHisTimeIsSaved() {
        // a stand-alone live session, as its landing page hands it on: no course
        val backend = AppTest.backend()
        AppTest.logInToHome("asha@courses.example", "secret123")
        val controller = open(Meeting.token("p-ravi-live"), "", "live-mock-interview")
        val screen = controller.get()
        assertTrue(screen.shown() is DyteLoaderView)
        Meeting.waitFor("the class's stage") { screen.supportFragmentManager.fragments.any { it is ActiveSpeakerFragment } }
        // no one presents yet: the viewer is told to wait, without the presenter's message
        val stage = screen.supportFragmentManager.fragments.first { it is ActiveSpeakerFragment }.requireView()
        val title = stage.findViewById<TextView>(R.id.textview_dytegrid_empty_stage_title)
        Meeting.waitFor("the empty stage") { title.isShown && title.text.toString() == "Waiting for the host to start presenting" }
        assertFalse(stage.findViewById<View>(R.id.textview_dytegrid_empty_stage_message).isShown)
        Thread.sleep(1100)

        screen.onBackPressedDispatcher.onBackPressed()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        val content = sheet.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!.getChildAt(0) as android.view.ViewGroup
        (content.getChildAt(0) as Button).performClick()
        Meeting.waitFor("the class left") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        controller.pause().stop().destroy()
        Meeting.waitFor("the watch time saved") {
            (backend.user("user-asha").getAsJsonObject("liveWatched")?.get("live-mock-interview")?.asInt ?: 0) >= 1
        }
    }

    @Test
    fun aLearnerLeavesAnEdgeClassThenJoinsAWebinarUnderHisNewPeerIdAndIsLetOnTheStage() {
        AppTest.backend()
        val first = open(Meeting.token("p-ravi"))
        Meeting.waitFor("the class's chat") { first.get().supportFragmentManager.fragments.any { it is ChatFragment } }
        val oldId = SdkHolder.getMeetingClient().getAudioModule().id
        first.get().onBackPressedDispatcher.onBackPressed()
        first.pause().stop().destroy()
        Meeting.waitFor("the class left") { Meeting.server.connectedPeers() == 0 }
        val host = app.meeting.MeetingClientFactory.create(Robolectric.buildActivity(Activity::class.java).setup().get()).also { others += it }
        val joined = BooleanArray(1)
        host.init(participants.DyteMeetingInfo(Meeting.token("p-meena-live")))
        host.joinRoom({ joined[0] = true }, {})
        Meeting.waitFor("the host") { joined[0] }
        val screen = open(Meeting.token("p-ravi-live"), "", "live-mock-interview").get()
        Meeting.waitFor("the webinar's stage") { screen.supportFragmentManager.fragments.any { it is ActiveSpeakerFragment } }
        val viewer = SdkHolder.getMeetingClient()
        val id = viewer.getAudioModule().id
        assertTrue(id != oldId && Meeting.server.seen.contains("roomnode joinRoom $id"))
        Meeting.waitFor("him at her end") { host.getParticipantsModule().joined.any { it.id == id } }
        kotlinx.coroutines.runBlocking { viewer.getStageModule()!!.requestAccess() }
        Meeting.waitFor("his request at her end") { host.getStageModule()!!.getStageRequests().map { it.id } == listOf(id) }
        kotlinx.coroutines.runBlocking { host.getStageModule()!!.grantAccess(id) }
        Meeting.waitFor("his grant") { viewer.getAudioModule().stageStatus == controllers.ParticipantType.ACCEPTED_TO_JOIN_STAGE }
        kotlinx.coroutines.runBlocking { viewer.getStageModule()!!.join() }
        Meeting.waitFor("him on the stage at her end") {
            host.getParticipantsModule().joined.first { it.id == id }.stageStatus == controllers.ParticipantType.ON_STAGE
        }
    }

    @Test
    fun inAGroupCallTheChatSendsTextToTheRoom() {
        val screen = open(Meeting.token("p-asha")).get()
        Meeting.waitFor("the chat") { screen.supportFragmentManager.fragments.any { it is ChatFragment } }
        shadowOf(Looper.getMainLooper()).idle()
        screen.findViewById<DyteInputField>(dyte.resources.ViewIds.chat_edit_text_message).setText("  Newton's second law?  ")
        screen.findViewById<android.view.View>(dyte.resources.ViewIds.chat_image_view_send).performClick()
        Meeting.waitFor("the message in the room") {
            SdkHolder.getMeetingClient().getChatModule().getMessages().toList().any { (it as? waitlist.TextChatMessage)?.message == "Newton's second law?" }
        }
    }

    /** The group call's chat, its attach options opened. */
    private fun attach(vararg granted: String): DyteMeetingActivity {
        app.meeting.PickedFiles.setUp()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        val screen = open(Meeting.token("p-asha")).get()
        Meeting.waitFor("the chat") { screen.supportFragmentManager.fragments.any { it is ChatFragment } }
        shadowOf(Looper.getMainLooper()).idle()
        screen.findViewById<View>(dyte.resources.ViewIds.chat_image_view_options).performClick()
        return screen
    }

    /** Picks [name] in the picker the chat started, as the host hands its result back. */
    private fun DyteMeetingActivity.pick(action: String, name: String) {
        val picker = shadowOf(this).nextStartedActivityForResult
        assertEquals(action, picker.intent.action)
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(app.meeting.PickedFiles.uri(name)))
    }

    private fun messages() = SdkHolder.getMeetingClient().getChatModule().getMessages().toList()

    @Test
    fun inAGroupCallTheChatSendsAPickedFileThatATapDownloads() {
        val screen = attach(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_AUDIO,
            android.Manifest.permission.READ_MEDIA_VIDEO)
        screen.findViewById<View>(dyte.resources.ViewIds.chat_option_send_file).performClick()
        screen.pick(Intent.ACTION_GET_CONTENT, "lab-notes.pdf")
        Meeting.waitFor("the file in the room") { messages().any { (it as? waitlist.FileChatMessage)?.fileName == "lab-notes.pdf" } }
        val list = screen.findViewById<androidx.recyclerview.widget.RecyclerView>(dyte.resources.ViewIds.chat_recycler_view)
        Meeting.waitFor("the file in the chat") { list.isShown && list.childCount == 1 }
        list.getChildAt(0).performClick()
        assertEquals("Downloading file...", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        val downloads = shadowOf(screen.getSystemService(android.app.DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(messages().filterIsInstance<waitlist.FileChatMessage>().single().uri, request.uri.toString())
        assertEquals("lab-notes.pdf", request.title)
        assertTrue(request.destination.path!!.endsWith("/Download/lab-notes.pdf"))
    }

    @Test
    fun inAGroupCallTheChatSendsAPickedImageThatOpensInTheViewer() {
        val screen = attach(android.Manifest.permission.READ_MEDIA_IMAGES)
        screen.findViewById<View>(dyte.resources.ViewIds.chat_option_send_image).performClick()
        screen.pick(Intent.ACTION_PICK, "titration.png")
        val list = screen.findViewById<androidx.recyclerview.widget.RecyclerView>(dyte.resources.ViewIds.chat_recycler_view)
        Meeting.waitFor("the image in the chat") { list.isShown && list.childCount == 1 }
        list.getChildAt(0).performClick()
        val shown = shadowOf(screen).nextStartedActivity
        val image = messages().filterIsInstance<waitlist.ImageChatMessage>().single()
        assertEquals(image.uri, shown.getStringExtra("image_url"))
        val viewer = Robolectric.buildActivity(dyte.io.uikit.screens.chat.DyteImageViewerActivity::class.java, shown).setup().get()
        assertTrue(viewer.findViewById<View>(R.id.image_viewer_image_view).isShown)
        viewer.findViewById<View>(R.id.image_viewer_button_close).performClick()
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun aDeniedGalleryPermissionIsExplainedThenToldAndNothingIsPicked() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setShouldShowRequestPermissionRationale(android.Manifest.permission.READ_MEDIA_IMAGES, true)
        val screen = attach()
        screen.findViewById<View>(dyte.resources.ViewIds.chat_option_send_image).performClick()
        val why = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Allow gallery access?", why.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        why.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.READ_MEDIA_IMAGES), asked.requestedPermissions.toList())
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        val denied = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Feature unavailable", denied.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue(generateSequence { shadowOf(screen).nextStartedActivityForResult }.none { it.intent.action == Intent.ACTION_PICK })
    }

    @Test
    fun aRefusedTokenShowsTheErrorView() {
        val screen = open("not-a-token").get()
        Meeting.waitFor("the error") { screen.shown() is DyteErrorView }
    }
}
