/*
 * Hosts the Compose screen for recording a clip, wiring camera and microphone permission checks,
 * screen rotation and the preview size into a recording view model. onCreate fetches the view
 * model, seeds it with the current permission state, sets the initial rotation and preview size,
 * builds the UI and then starts collecting one-shot view model events. The UI reads several view
 * model state flows with lifecycle awareness: the main screen, a dialog layer and an exiting layer
 * drawn on top in that order. User actions go from the composables back into the view model.
 * Events coming out of the view model drive activity-level work such as entering
 * picture-in-picture, finishing, navigating, starting recording or opening the system permission
 * settings.
 */
package us.zoom.zclips.ui

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.util.Size

import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import kotlin.math.sqrt

import kotlinx.coroutines.launch

import us.zoom.core.helper.ZMLog
import us.zoom.libtools.utils.ZmDeviceUtils
import us.zoom.libtools.utils.ZmOsUtils
import us.zoom.module.api.videobox.IZmVideoBoxService
import us.zoom.proguard.ActivityNavigator
import us.zoom.proguard.ActivityStartHelper
import us.zoom.proguard.IntentUtils
import us.zoom.proguard.PermissionIntentProvider
import us.zoom.proguard.ScreenUtils
import us.zoom.proguard.ServiceFinder
import us.zoom.proguard.ZClipsMainUIState
import us.zoom.videomeetings.R
import us.zoom.zclips.ZClipsTheme
import us.zoom.zclips.data.ZClipsServiceImpl
import us.zoom.zclips.ui.composeUI.bottomButton
import us.zoom.zclips.ui.composeUI.bottomButtonWithGetter
import us.zoom.zclips.ui.composeUI.psCameraView
import us.zoom.zclips.ui.composeUI.recordingDialogLayer
import us.zoom.zclips.ui.composeUI.recordingExitingLayer
import us.zoom.zclips.ui.composeUI.recordingFinishingButton
import us.zoom.zclips.ui.composeUI.recordingScrollableTab
import us.zoom.zclips.ui.composeUI.recordingToolbar

class ZClipsRecordingActivity : ZClipsPIPActivity() {

    companion object {
        private const val TAG = "ZClipsRecordingActivity"
        private const val CAMERA_REQUEST_CODE = 1001
        private const val MIC_REQUEST_CODE = 1002
        /**
         * Share of the screen area given to the small camera preview: the preview's pixel area is
         * the screen area divided by this value.
         */
        private const val PREVIEW_AREA_DIVISOR = 20
    }

    /**
     * Taken from the DI container in onCreate; every other member assumes onCreate has already
     * run.
     */
    private lateinit var mViewModel: ZClipsRecordingViewModel

    /**
     * Limits the system camera prompt to one request per activity instance; later denied taps only
     * log an error.
     */
    private var cameraPermissionRequested = false

    private var micPermissionRequested = false

    /**
     * Kept as Compose state so that writes from onCreate and onConfigurationChanged recompose the
     * camera views that read it.
     */
    private val rotation: MutableState<Int> = mutableStateOf(0)
    /**
     * Size in pixels, converted to dp at composition time, so it must be recomputed whenever the
     * screen size or orientation changes.
     */
    private val previewSize: MutableState<Size> = mutableStateOf(Size(16, 9))

    /**
     * Opens the app's permission settings only if some activity can handle the intent; a failure
     * to start it is swallowed and nothing else happens.
     */
    private fun openPermissionSettings() {
        val appPermissionManager = PermissionIntentProvider.getInstance()
        val permissionsIntent = appPermissionManager.getPermissionsIntent()

        if (IntentUtils.isIntentAvailable(this, permissionsIntent)) {
            try {
                // The request code 1000 must match the branch in onActivityResult, which forwards
                // the result to the view model.
                ActivityStartHelper.startActivityForResult(this, permissionsIntent, 1000)
            } catch (e: Exception) {
            }
        }
    }

    private fun setRotation(value: Int) {
        rotation.value = value
    }
    
    private fun setPreviewSize(size: Size) {
        previewSize.value = size
    }

    /**
     * Builds a 16:9-shaped box whose area is one twentieth of the screen. For a 1080x2400 portrait
     * screen, the area is 2592000 / 20 = 129600, ratio = 16/9, height = sqrt(129600 / 1.778) = 270
     * and width = 480, giving 480x270. The same screen in landscape (2400x1080) gives ratio 9/16,
     * height 480 and width 270.
     */
    private fun computePreviewSize(): Size {
        val landscape = ScreenUtils.isLandscape(this)
        val screenSize = ScreenUtils.getScreenSize(this)
        if (screenSize == null) {
            // Fallback to default size if screen info is not available
            return Size(16, 9)
        }
        // Integer division of the screen area, as the preview takes a fixed share of it
        val actualPreviewArea = screenSize.x * screenSize.y / PREVIEW_AREA_DIVISOR

        val radio = if (landscape) 9f/16f else 16f/9f

        // The Int area divided by a Float ratio yields a Float, so the square root and the final
        // truncation to Int lose the fractional pixels.
        val height = sqrt(actualPreviewArea / radio)
        val width = radio * height

        return Size(width.toInt(), height.toInt())
    }

    /**
     * Draws the full-screen camera first and the recording panel over it in the same Box, so the
     * panel overlays the camera when both flags are set.
     */
    @Composable
    private fun MainScreen(
        modifier: Modifier = Modifier,
        onGetUIState: () -> ZClipsMainUIState
    ) {
        // The state is read through a lambda so the caller controls which snapshot is used; the
        // preview function passes a default state instead of the view model's.
        val uiState = onGetUIState()

        Box(modifier = modifier.fillMaxSize()) {

            if (uiState.showFullScreenCamera) {
                psCameraView(modifier.fillMaxSize(), rotation.value)
            }

            if (uiState.showRecordingPanel) {
                Column(modifier = modifier.fillMaxSize()) {
                    // Close routes to the view model rather than finishing directly, the same as
                    // the back button.
                    IconButton(
                        onClick = { mViewModel.onCloseClick() },
                        modifier = Modifier.padding(start = 16.dp, top = 16.dp),
                        content = ZClipsRecordingActivityComposableSingletons.closeIconContent
                    )

                    // A zero height plus weight(1f) makes this Box fill whatever vertical space
                    // the toolbar, gradient strip and close button leave in the Column.
                    Box(
                        modifier = Modifier.fillMaxWidth().height(0.dp).weight(1f)
                    ) {
                        // Placeholder Text
                        if (uiState.showPlaceholder) {
                            Text(
                                text = stringResource(R.string.zm_clips_main_screen_placeholder_wording_453189),
                                modifier = Modifier
                                    .align(Alignment.TopCenter)
                                    .padding(38.dp),
                                color = colorResource(R.color.zm_v1_gray_EA00),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.Center
                            )
                        }

                        // Camera Preview
                        if (uiState.showCameraPreview) {
                            val width = previewSize.value.width
                            val height = previewSize.value.height
                            // The preview size is stored in pixels, so it is converted with the
                            // current density before being used as a dp size.
                            val widthDp = with(LocalDensity.current) { width.toDp() }
                            val heightDp = with(LocalDensity.current) { height.toDp() }
                            psCameraView(
                                modifier
                                    .padding(end = 30.dp)
                                    .width(widthDp)
                                    .height(heightDp)
                                    .align(Alignment.BottomEnd),
                                rotation.value,
                                10.dp,
                                true
                            )
                        }
                    }

                    val toolbarState by mViewModel.toolbarState.collectAsStateWithLifecycle(
                        lifecycle = this@ZClipsRecordingActivity.lifecycle
                    )
                    // The lambdas are positional, so their order must match recordingToolbar's
                    // parameter list; camera and microphone toggles go through the activity to
                    // check permissions first.
                    recordingToolbar(
                        Modifier.height(60.dp),
                        { toolbarState },
                        { toggleMicrophone() },
                        { mViewModel.onVEClick() },
                        { mViewModel.startRecording(true) },
                        { toggleCamera() },
                        { mViewModel.switchCamera() },
                        { mViewModel.togglePause() },
                        { mViewModel.onCancelClick() }
                    )

                    // Color(Int) reads the first literal as ARGB with a zero alpha byte, so the
                    // strip fades from transparent to the opaque colour of the second stop;
                    // remember keeps the array across recompositions.
                    val colorStops = remember {
                        arrayOf(
                            0.0f to Color(0x191D21),
                            1.0f to Color(0xFF191D21)
                        )
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp)
                            .background(
                                brush = Brush.linearGradient(
                                    *colorStops,
                                    start = Offset.Zero,
                                    end = Offset(0f, Float.POSITIVE_INFINITY)
                                )
                            ),
                        contentAlignment = Alignment.BottomCenter
                    ) {
                        // Scrollable tab UI
                        if (uiState.showTabs) {
                            val tabState by mViewModel.tabState.collectAsStateWithLifecycle(
                                lifecycle = this@ZClipsRecordingActivity.lifecycle
                            )
                            recordingScrollableTab(
                                onGetUIState = { tabState },
                                onClickTab = { _, tab -> mViewModel.onTabSelected(tab) }
                            )
                        }

                        // Bottom button
                        if (uiState.showFinishButton) {
                            val time by mViewModel.recordingTime.collectAsStateWithLifecycle(
                                lifecycle = this@ZClipsRecordingActivity.lifecycle
                            )
                            val finishText = stringResource(R.string.zm_btn_finish_453189)
                            // The text is built in a getter so the label follows each new
                            // recording time, e.g. a time of 00:12 shows as "00:12" followed by a
                            // space and the localized finish word.
                            bottomButtonWithGetter(
                                color = colorResource(R.color.zm_v1_red_A120),
                                onGetText = { time + " " + finishText },
                                onClick = { mViewModel.onFinishClick() }
                            )
                        }

                        if (uiState.showFinishing) {
                            recordingFinishingButton()
                        }

                        // Cancel button
                        if (uiState.showCancelButton) {
                            bottomButton(
                                text = stringResource(R.string.zm_btn_cancel),
                                color = colorResource(R.color.zm_v1_black_500),
                                onClick = { mViewModel.onCancelClick() }
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The order matters: the view model must exist before permissions are pushed into it, and
     * rotation and preview size are set before setContent so the first composition already has
     * real values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mViewModel = ZClipsServiceImpl.getInstance().zclipsDiContainer.recordingViewModel
        mViewModel.initPermissions(hasCameraPermission(), hasMicPermission())

        disableFinishActivityByGesture(true)

        // The sensor orientation lets the screen rotate freely, which is why rotation and preview
        // size are recomputed in onConfigurationChanged.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        setRotation(ZmDeviceUtils.getDisplayRotation(this))
        setPreviewSize(computePreviewSize())

        setContent {
            ZClipsTheme {
                Surface(
                    color = colorResource(R.color.zm_v1_black_150),
                    content = {
                        val mainUIState by mViewModel.mainUIState.collectAsStateWithLifecycle(
                            lifecycle = this@ZClipsRecordingActivity.lifecycle
                        )

                        MainScreen(
                            onGetUIState = { mainUIState }
                        )

                        val dialogUIState by mViewModel.dialogUIState.collectAsStateWithLifecycle(
                            lifecycle = this@ZClipsRecordingActivity.lifecycle
                        )

                        recordingDialogLayer(
                            onGetUIState = { dialogUIState },
                            onClickConfirmBtn = { mViewModel.onDialogClose(it) },
                            onClickDismissBtn = { mViewModel.onDialogDismiss(it) }
                        )

                        val exitingUIState by mViewModel.exitingUIState.collectAsStateWithLifecycle(
                            lifecycle = this@ZClipsRecordingActivity.lifecycle
                        )

                        recordingExitingLayer(
                            onGetUIState = { exitingUIState }
                        )
                    }
                )
            }
        }

        // Event collection starts after the content is set, so any navigation or finish event acts
        // on a fully built screen.
        registerEvents()
    }

    /**
     * Refreshes rotation and preview size from the new configuration before telling the view
     * model, so any state it emits is composed with the updated camera geometry.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setRotation(value = ZmDeviceUtils.getDisplayRotation(this))
        setPreviewSize(computePreviewSize())
        mViewModel.onConfigurationChanged()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        mViewModel.onPipModeChanged(isInPictureInPictureMode)
    }

    @Preview
    @Composable
    fun PreviewMainScreen() {
        val uiState by remember {
            mutableStateOf(ZClipsMainUIState())
        }
        MainScreen(onGetUIState = { uiState })
    }

    /**
     * Without permission this only requests it. The actual toggle happens later from
     * onRequestPermissionsResult once the user grants it.
     */
    private fun toggleCamera() {
        if (hasCameraPermission()) {
            mViewModel.toggleCamera()
        } else {
            requestCameraPermission(CAMERA_REQUEST_CODE)
        }
    }

    private fun toggleMicrophone() {
        if (hasMicPermission()) {
            mViewModel.toggleMicrophone()
        } else {
            requestMicrophonePermission(MIC_REQUEST_CODE)
        }
    }

    /**
     * The view model is told that picture-in-picture has ended after the activity finishes, so it
     * does not keep treating the screen as floating.
     */
    override fun finish() {
        super.finish()
        mViewModel.onPipModeChanged(false)
    }

    /**
     * super is not called, so back never closes the activity directly; the view model decides what
     * happens, as with the close button.
     */
    override fun onBackPressed() {
        mViewModel.onCloseClick()
    }

    /**
     * Before Android M, permissions are granted at install time, so the check always returns true
     * there.
     */
    private fun hasCameraPermission(): Boolean =
        if (!ZmOsUtils.isAtLeastM()) {
            true
        } else {
            checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        }

    private fun hasMicPermission(): Boolean =
        if (!ZmOsUtils.isAtLeastM()) {
            true
        } else {
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        }

    private fun requestCameraPermission(requestCode: Int) {
        if (!hasCameraPermission()) {
            if (!cameraPermissionRequested) {
                // The flag is set after the request is issued, so a second tap after a denial only
                // reaches the log branch until the activity is recreated.
                zm_requestPermissions(arrayOf<String>(Manifest.permission.CAMERA), requestCode)
                cameraPermissionRequested = true;
            } else {
                ZMLog.e(TAG, "requestCameraPermission error, cannot acccess camera")
            }
        }
    }

    private fun requestMicrophonePermission(requestCode: Int) {
        if (!hasMicPermission()) {
            if (!micPermissionRequested) {
                zm_requestPermissions(arrayOf<String>(Manifest.permission.RECORD_AUDIO), requestCode)
                micPermissionRequested = true;
            } else {
                ZMLog.e(TAG, "requestMicPermission error, cannot access microphone")
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty permissions array runs no iterations. getOrNull guards against a grantResults
        // array shorter than permissions, treating a missing entry as not granted.
        for (index in 0..permissions.size - 1) {
            if (Manifest.permission.CAMERA == permissions[index]) {
                if (grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == CAMERA_REQUEST_CODE) {
                        // Calling toggleCamera again now passes the permission check, so the
                        // user's original tap takes effect without tapping a second time.
                        toggleCamera()
                    }
                }
            }

            if (Manifest.permission.RECORD_AUDIO == permissions[index]) {
                if (grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == MIC_REQUEST_CODE) {
                        toggleMicrophone()
                    }
                }
            }
        }
    }

    /**
     * Only the permission settings result is handled here, and super is not called, so other
     * request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1000 -> mViewModel.onActivityResult(resultCode, data)
        }
    }

    /**
     * repeatOnLifecycle stops collecting when the activity drops below STARTED and resumes when it
     * is started again, so events are handled only while the screen is visible.
     */
    private fun registerEvents() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                mViewModel.events.collect {
                    // The flags are checked one after another rather than exclusively, so a single
                    // event can, for example, enter picture-in-picture and also finish, in the
                    // order written here.
                    if (it.isEnterPip) {
                        enterPipMode()
                    }

                    if (it.isFinish) {
                        finish()
                    }

                    if (it.isNavigate) {
                        ActivityNavigator.navigate(this@ZClipsRecordingActivity, true)
                    }

                    if (it.isStartRecording) {
                        val service = ServiceFinder.getInstance()
                            .getService(IZmVideoBoxService::class.java)
                        // The service lookup may return null, in which case the action is skipped
                        // but recording is still started through the view model.
                        service?.doAction(3, this@ZClipsRecordingActivity)
                        mViewModel.startRecording(false)
                    }

                    if (it.isOpenPermissionSettings) {
                        openPermissionSettings()
                    }
                }
            }
        }
    }
}
