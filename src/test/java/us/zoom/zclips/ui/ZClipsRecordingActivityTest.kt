package us.zoom.zclips.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.ComposeTree
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import us.zoom.feature.videoeffects.ui.ZmVideoEffectsActivity

/** The clip recorder, started by its intent. */
@RunWith(RobolectricTestRunner::class)
class ZClipsRecordingActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun launch(vararg granted: String): ZClipsRecordingActivity {
        shadowOf(app).grantPermissions(*granted)
        return ComposeTree.launch(ZClipsRecordingActivity::class.java, Intent(app, ZClipsRecordingActivity::class.java))
    }

    @After
    fun closeScreens() = ComposeTree.closeAll()

    /** Lets n seconds pass, and a little more for the frames the screen draws on the way. */
    private fun seconds(n: Long) = ShadowLooper.idleMainLooper(n * 1000 + 100, TimeUnit.MILLISECONDS)

    @Test
    fun recordsAClipWithCountdownPauseAndFinish() {
        val screen = launch(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val texts = ComposeTree.texts(screen)
        assertTrue(texts.containsAll(listOf("Camera", "Screen and camera", "Screen", "Mute button", "Stop video button")))

        ComposeTree.click(screen, "Start recording button")
        assertTrue("3" in ComposeTree.texts(screen))
        seconds(1)
        assertTrue("2" in ComposeTree.texts(screen))
        seconds(2)
        assertTrue("00:00 Finish" in ComposeTree.texts(screen))
        seconds(5)
        ComposeTree.click(screen, "Pause recording button")
        seconds(10)
        ComposeTree.click(screen, "Resume recording button")
        seconds(2)
        ComposeTree.click(screen, "00:07 Finish")
        assertTrue("Finish the recording?" in ComposeTree.texts(screen))
        ComposeTree.click(screen, "Stop")

        ComposeTree.waitUntil { screen.isFinishing }
        val clip = File(app.filesDir, "clips").listFiles()!!.single().readText()
        assertTrue(clip, clip.contains("start Camera video=true audio=true camera=front"))
        assertTrue(clip, clip.contains("pause") && clip.contains("resume"))
        // the 10 s of pause are not recorded time
        assertEquals(7, Regex("stop length=(\\d+)ms").find(clip)!!.groupValues[1].toLong() / 1000)
    }

    private fun record(screen: ZClipsRecordingActivity) {
        ComposeTree.click(screen, "Start recording button")
        seconds(3)
    }

    @Test
    fun permissionsAreAskedOnceAndTheRecordButtonOpensTheirSettings() {
        val screen = launch()
        assertTrue(ComposeTree.texts(screen).containsAll(listOf("Unmute button", "Start video button")))

        ComposeTree.click(screen, "Unmute button")
        val micRequest = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), micRequest.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        screen.onRequestPermissionsResult(micRequest.requestCode, micRequest.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue("Mute button" in ComposeTree.texts(screen))

        ComposeTree.click(screen, "Start video button")
        val cameraRequest = shadowOf(screen).lastRequestedPermission
        screen.onRequestPermissionsResult(cameraRequest.requestCode, cameraRequest.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ComposeTree.click(screen, "Start video button")
        assertSame(cameraRequest, shadowOf(screen).lastRequestedPermission)
        assertTrue("Start video button" in ComposeTree.texts(screen))

        // denied: the camera tab can't record, so the record button opens the app's permission settings
        val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.packageName, null))
        val settingsApp = ComponentName("com.android.settings", "com.android.settings.AppInfo")
        shadowOf(app.packageManager).addActivityIfNotPresent(settingsApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(settingsApp,
            IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
        ComposeTree.click(screen, "Start recording button")
        val opened = generateSequence { shadowOf(screen).nextStartedActivityForResult }
            .first { it.intent.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
        assertEquals(1000, opened.requestCode)
        assertEquals(settings.data, opened.intent.data)
        assertTrue("3" !in ComposeTree.texts(screen))

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(screen).receiveResult(opened.intent, Activity.RESULT_OK, null)
        assertTrue("Stop video button" in ComposeTree.texts(screen))
    }

    @Test
    fun tabsPickWhatIsShownAndTheEffectsButtonOpensTheEffects() {
        val screen = launch(Manifest.permission.CAMERA)
        val placeholder = "Choose what to record, then tap the record button"
        assertTrue(placeholder !in ComposeTree.texts(screen))
        ComposeTree.click(screen, "Screen and camera")
        assertTrue(ComposeTree.texts(screen).containsAll(listOf(placeholder, "Video preview")))
        ComposeTree.click(screen, "Screen")
        assertTrue(placeholder in ComposeTree.texts(screen) && "Video preview" !in ComposeTree.texts(screen))

        ComposeTree.click(screen, "Switch camera button, Front camera selected")
        assertTrue("Switch camera button, Back camera selected" in ComposeTree.texts(screen))

        ComposeTree.click(screen, "Background and effects button")
        assertEquals(ZmVideoEffectsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aCancelledCountdownRecordsNothing() {
        val screen = launch(Manifest.permission.CAMERA)
        ComposeTree.click(screen, "Start recording button")
        seconds(1)
        ComposeTree.click(screen, "Cancel")
        seconds(5)
        val texts = ComposeTree.texts(screen)
        assertTrue(texts.toString(), "Camera" in texts && texts.none { it.endsWith("Finish") })
        assertTrue(File(app.cacheDir, "zclips").list().isNullOrEmpty())
    }

    @Test
    fun aDeviceErrorIsShownAndTheRecorderStartsOver() {
        File(app.cacheDir, "zclips").writeText("not a folder")
        val screen = launch(Manifest.permission.CAMERA)
        record(screen)
        assertTrue(ComposeTree.texts(screen).any { it.startsWith("The recording stopped: no room for the clip") })
        ComposeTree.click(screen, "OK")
        assertTrue(ComposeTree.texts(screen).containsAll(listOf("Camera", "Start recording button")))
    }

    @Test
    fun closingKeepsRecordingInPictureInPictureAndCancellingDiscardsTheClip() {
        val screen = launch(Manifest.permission.CAMERA)
        record(screen)
        ComposeTree.click(screen, "Close")
        assertTrue(screen.isInPictureInPictureMode)
        screen.onPictureInPictureModeChanged(true, screen.resources.configuration)
        assertTrue("Pause recording button" !in ComposeTree.texts(screen))
        screen.onPictureInPictureModeChanged(false, screen.resources.configuration)

        ComposeTree.click(screen, "Stop recording button")
        ComposeTree.click(screen, "No")
        assertTrue("Pause recording button" in ComposeTree.texts(screen))
        ComposeTree.click(screen, "Stop recording button")
        assertTrue("Cancel the recording?" in ComposeTree.texts(screen))
        ComposeTree.click(screen, "Yes")
        ComposeTree.waitUntil { screen.isFinishing }
        assertTrue(File(app.cacheDir, "zclips").list()!!.isEmpty())
    }

    @Test
    fun anUploadWithoutNetworkFailsUntilRetriedOnline() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val screen = launch(Manifest.permission.CAMERA)
        record(screen)
        seconds(2)
        ComposeTree.click(screen, "00:02 Finish")
        ComposeTree.click(screen, "Stop")
        ComposeTree.waitUntil { "Upload failed" in ComposeTree.texts(screen) }
        assertTrue("Finishing…" in ComposeTree.texts(screen))

        connectivity.setActiveNetworkInfo(network)
        ComposeTree.click(screen, "Retry")
        ComposeTree.waitUntil { screen.isFinishing }
        assertEquals(1, File(app.filesDir, "clips").list()!!.size)
    }
}
