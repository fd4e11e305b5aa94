package com.galridex.reader.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import support.Meeting

/** The live class's meeting screen, as the lobby starts it, against the meeting server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveClassMeetingTest {

    @After
    fun leave() {
        SdkHolder.getMeetingClient().release()
        Meeting.waitFor("everyone to leave") { Meeting.server.connectedPeers() == 0 }
    }

    private fun open(token: String): DyteMeetingActivity {
        Meeting.server
        val intent = Intent(RuntimeEnvironment.getApplication(), DyteMeetingActivity::class.java)
            .putExtra("DYTE_PARTICIPANT_AUTH_TOKEN", token).putExtra("COURSE_ID", "quantaptitude").putExtra("ITEM_ID", "qlive")
        return Robolectric.buildActivity(DyteMeetingActivity::class.java, intent).setup().get()
    }

    private fun DyteMeetingActivity.shown() = findViewById<FrameLayout>(R.id.clContainer).getChildAt(0)

    @Test
    fun aStudentJoinsTheLiveClassWebinarAndLeavesFromTheSheetOnBack() {
        val screen = open(Meeting.token("p-ravi-live"))
        assertTrue(screen.shown() is DyteLoaderView)
        Meeting.waitFor("the class's stage") { screen.supportFragmentManager.fragments.any { it is ActiveSpeakerFragment } }

        screen.onBackPressedDispatcher.onBackPressed()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        val content = sheet.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!.getChildAt(0) as android.view.ViewGroup
        (content.getChildAt(0) as Button).performClick()
        Meeting.waitFor("the class left") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun inAGroupCallTheChatSendsTextToTheRoom() {
        val screen = open(Meeting.token("p-asha"))
        Meeting.waitFor("the chat") { screen.supportFragmentManager.fragments.any { it is ChatFragment } }
        shadowOf(Looper.getMainLooper()).idle()
        screen.findViewById<DyteInputField>(dyte.resources.ViewIds.chat_edit_text_message).setText("  Newton's second law?  ")
        screen.findViewById<android.view.View>(dyte.resources.ViewIds.chat_image_view_send).performClick()
        Meeting.waitFor("the message in the room") {
            SdkHolder.getMeetingClient().getChatModule().getMessages().any { (it as? waitlist.TextChatMessage)?.message == "Newton's second law?" }
        }
    }

    @Test
    fun aRefusedTokenShowsTheErrorView() {
        val screen = open("not-a-token")
        Meeting.waitFor("the error") { screen.shown() is DyteErrorView }
    }
}
