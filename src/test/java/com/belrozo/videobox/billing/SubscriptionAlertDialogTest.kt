package com.belrozo.videobox.billing

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import support.ComposeTree

/** The two-button subscription dialog: nothing in the app shows it but its previews, so the test hosts it. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionAlertDialogTest {

    @After
    fun closeScreens() = ComposeTree.closeAll()

    @Test
    fun okReportsAndStaysWhileTheSecondButtonHidesTheDialogAndLeaves() {
        val screen = ComposeTree.launch(ComponentActivity::class.java)
        var shown by mutableStateOf(true)
        val clicks = mutableListOf<String>()
        screen.setContent {
            if (shown) ZmCustomDialog(screen, "Pause subscription", "Payments stop until 1 Jan 2033", "OK", "Keep paying",
                onDismissClicked = { clicks += "dismiss" }, onOkClicked = { clicks += "ok" }, setShowDialog = { shown = it })
        }
        assertTrue(ComposeTree.texts(screen).containsAll(listOf("Pause subscription", "Payments stop until 1 Jan 2033", "OK", "Keep paying")))

        ComposeTree.click(screen, "OK")
        assertEquals(listOf("ok"), clicks)
        assertTrue(shown && !screen.isFinishing)

        // Back asks for the dialog to stay
        ShadowDialog.getLatestDialog().onBackPressed()
        assertTrue(shown)

        ComposeTree.click(screen, "Keep paying")
        assertEquals(listOf("ok", "dismiss"), clicks)
        assertFalse(shown)
        assertTrue(screen.isFinishing)
    }
}
