package us.zoom.zclips.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zoom.proguard.ZClipsMainUIState
import us.zoom.proguard.ZClipsRecordingDialogUIState
import us.zoom.proguard.ZClipsRecordingExitingUIState
import us.zoom.proguard.ZClipsRecordingTabUIState
import us.zoom.proguard.ZClipsRecordingToolbarUIState
import us.zoom.zclips.data.ZClipsRecorder
import us.zoom.zclips.data.ZClipsUploader

/** A one-off request of the recorder's view model to its screen (see ZClipsRecordingActivity.registerEvents). */
data class ZClipsRecordingEvent(
    val isEnterPip: Boolean = false,
    val isFinish: Boolean = false,
    val isNavigate: Boolean = false,
    val isStartRecording: Boolean = false,
    val isOpenPermissionSettings: Boolean = false,
)

/**
 * The clip recorder's state and timing: the camera and microphone switches, the countdown before a
 * recording, the recorded time (pauses left out), finishing with the clip's upload, cancelling, and the
 * dialogs on the way. The capture device and the upload are handed in.
 */
class ZClipsRecordingViewModel(
    private val context: Context,
    private val recorder: ZClipsRecorder,
    private val uploader: ZClipsUploader,
) {

    companion object {
        private const val COUNT_DOWN_SECONDS = 3
    }

    private enum class Phase { Idle, CountingDown, Recording, Paused, Finishing, Leaving, Closed }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var phase = Phase.Idle
    private var tab = ZClipsTab.Tab1
    private var cameraGranted = false
    private var micGranted = false
    private var videoOn = false
    private var audioOn = false
    private var frontCamera = true
    private var inPip = false
    private var countDown = 0
    /** Time recorded before the current stretch, and when that stretch began (elapsed realtime). */
    private var recordedMs = 0L
    private var resumedAt = 0L
    private var clip: File? = null
    /** The countdown, the clock or the upload, whichever runs now. */
    private var job: Job? = null

    private val _toolbarState = MutableStateFlow(ZClipsRecordingToolbarUIState())
    val toolbarState: StateFlow<ZClipsRecordingToolbarUIState> = _toolbarState
    private val _tabState = MutableStateFlow(ZClipsRecordingTabUIState(ZClipsTab.entries, 0))
    val tabState: StateFlow<ZClipsRecordingTabUIState> = _tabState
    private val _recordingTime = MutableStateFlow(formatTime(0))
    val recordingTime: StateFlow<String> = _recordingTime
    private val _mainUIState = MutableStateFlow(ZClipsMainUIState())
    val mainUIState: StateFlow<ZClipsMainUIState> = _mainUIState
    private val _dialogUIState = MutableStateFlow(ZClipsRecordingDialogUIState())
    val dialogUIState: StateFlow<ZClipsRecordingDialogUIState> = _dialogUIState
    private val _exitingUIState = MutableStateFlow(ZClipsRecordingExitingUIState())
    val exitingUIState: StateFlow<ZClipsRecordingExitingUIState> = _exitingUIState
    private val _events = Channel<ZClipsRecordingEvent>(Channel.UNLIMITED)
    val events: Flow<ZClipsRecordingEvent> = _events.receiveAsFlow()

    val isClosed: Boolean
        get() = phase == Phase.Closed

    /** A permission that was just granted switches its device on; one that was taken away switches it off. */
    fun initPermissions(hasCamera: Boolean, hasMic: Boolean) {
        if (hasCamera != cameraGranted) videoOn = hasCamera
        if (hasMic != micGranted) audioOn = hasMic
        cameraGranted = hasCamera
        micGranted = hasMic
        update()
    }

    /** Back from the system's permission settings: they may have changed there. */
    fun onActivityResult(resultCode: Int, data: Intent?) {
        initPermissions(isGranted(Manifest.permission.CAMERA), isGranted(Manifest.permission.RECORD_AUDIO))
    }

    /** The screen calls this only with the camera permission granted. */
    fun toggleCamera() {
        cameraGranted = true
        videoOn = !videoOn
        if (isRecording()) recorder.setVideo(videoOn)
        update()
    }

    /** The screen calls this only with the microphone permission granted. */
    fun toggleMicrophone() {
        micGranted = true
        audioOn = !audioOn
        if (isRecording()) recorder.setAudio(audioOn)
        update()
    }

    fun switchCamera() {
        if (!videoOn) return
        frontCamera = !frontCamera
        if (isRecording()) recorder.setFrontCamera(frontCamera)
        update()
    }

    /** The effects button: the screen opens the video-effects screen. */
    fun onVEClick() {
        _events.trySend(ZClipsRecordingEvent(isNavigate = true))
    }

    fun onTabSelected(tab: ZClipsTab) {
        if (phase != Phase.Idle) return
        this.tab = tab
        update()
    }

    /**
     * With countDown, the record button: a tab that shows the camera needs its permission (else the
     * screen opens the permission settings), then a countdown runs and asks the screen to start. Without,
     * the recording starts now.
     */
    fun startRecording(countDown: Boolean) {
        if (countDown) {
            if (phase != Phase.Idle) return
            if (tab != ZClipsTab.Tab3 && !isGranted(Manifest.permission.CAMERA)) {
                _events.trySend(ZClipsRecordingEvent(isOpenPermissionSettings = true))
                return
            }
            phase = Phase.CountingDown
            this.countDown = COUNT_DOWN_SECONDS
            update()
            job = scope.launch {
                while (this@ZClipsRecordingViewModel.countDown > 1) {
                    delay(1000)
                    this@ZClipsRecordingViewModel.countDown--
                    update()
                }
                delay(1000)
                _events.trySend(ZClipsRecordingEvent(isStartRecording = true))
            }
            return
        }
        if (phase != Phase.Idle && phase != Phase.CountingDown) return
        try {
            recorder.start(context.getString(tab.titleResId), videoOn, audioOn, frontCamera)
        } catch (e: IOException) {
            phase = Phase.Idle
            update()
            _dialogUIState.value = ZClipsRecordingDialogUIState(isGeneralErrorDialog = true, errorMessage = e.message ?: "$e")
            return
        }
        phase = Phase.Recording
        recordedMs = 0
        resumedAt = SystemClock.elapsedRealtime()
        update()
        runClock()
    }

    fun togglePause() {
        when (phase) {
            Phase.Recording -> {
                job?.cancel()
                recordedMs += SystemClock.elapsedRealtime() - resumedAt
                phase = Phase.Paused
                recorder.pause()
                _recordingTime.value = formatTime(recordedMs)
            }
            Phase.Paused -> {
                phase = Phase.Recording
                resumedAt = SystemClock.elapsedRealtime()
                recorder.resume()
                runClock()
            }
            else -> return
        }
        update()
    }

    /** The close button and Back: a recording goes on in picture-in-picture; a running upload asks first. */
    fun onCloseClick() {
        when (phase) {
            Phase.Idle -> close()
            Phase.CountingDown -> close()
            Phase.Recording, Phase.Paused -> _events.trySend(ZClipsRecordingEvent(isEnterPip = true))
            Phase.Finishing -> if (job?.isActive == true) {
                _dialogUIState.value = ZClipsRecordingDialogUIState(isSkipUploadingRecordingDialog = true)
            }
            else -> {}
        }
    }

    /** Stops a countdown at once; a recording is cancelled only once the user confirms. */
    fun onCancelClick() {
        when (phase) {
            Phase.CountingDown -> {
                job?.cancel()
                phase = Phase.Idle
                update()
            }
            Phase.Recording, Phase.Paused ->
                _dialogUIState.value = ZClipsRecordingDialogUIState(isCancelRecordingDialog = true)
            else -> {}
        }
    }

    fun onFinishClick() {
        if (isRecording()) _dialogUIState.value = ZClipsRecordingDialogUIState(isFinishRecordingDialog = true)
    }

    /** The confirm button of the dialog named. */
    fun onDialogClose(dialog: ZClipsRecordingDialogUIState) {
        _dialogUIState.value = ZClipsRecordingDialogUIState()
        when {
            dialog.isFinishRecordingDialog -> finishRecording()
            dialog.isCancelRecordingDialog -> leave(discard = true)
            dialog.isSkipUploadingRecordingDialog -> leave(discard = false)
            dialog.isUploadFailDialog -> upload()
        }
    }

    /** The dismiss button of the dialog named: all go back to what was on, but a failed upload is given up. */
    fun onDialogDismiss(dialog: ZClipsRecordingDialogUIState) {
        _dialogUIState.value = ZClipsRecordingDialogUIState()
        if (dialog.isUploadFailDialog) leave(discard = false)
    }

    fun onPipModeChanged(isInPip: Boolean) {
        inPip = isInPip
        update()
    }

    /** Nothing here depends on the screen's shape; the screen sizes its own preview. */
    fun onConfigurationChanged() {
    }

    private fun finishRecording() {
        if (!isRecording()) return
        job?.cancel()
        if (phase == Phase.Recording) recordedMs += SystemClock.elapsedRealtime() - resumedAt
        _recordingTime.value = formatTime(recordedMs)
        clip = recorder.stop(recordedMs)
        upload()
    }

    private fun upload() {
        val file = clip ?: return
        phase = Phase.Finishing
        update()
        job = scope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { uploader.upload(file) } }
            if (result.isSuccess) {
                close()
            } else {
                _dialogUIState.value = ZClipsRecordingDialogUIState(isUploadFailDialog = true)
            }
        }
    }

    /** Leaves the screen, throwing the recording away or keeping the clip on the device. */
    private fun leave(discard: Boolean) {
        job?.cancel()
        phase = Phase.Leaving
        _exitingUIState.value = ZClipsRecordingExitingUIState(isRecordingLeaving = true)
        update()
        scope.launch {
            if (discard) withContext(Dispatchers.IO) { recorder.discard() }
            close()
        }
    }

    private fun close() {
        job?.cancel()
        phase = Phase.Closed
        _dialogUIState.value = ZClipsRecordingDialogUIState()
        update()
        _events.trySend(ZClipsRecordingEvent(isFinish = true))
    }

    private fun runClock() {
        job = scope.launch {
            while (true) {
                val recorded = recordedMs + SystemClock.elapsedRealtime() - resumedAt
                _recordingTime.value = formatTime(recorded)
                delay(1000 - recorded % 1000)
            }
        }
    }

    private fun isRecording() = phase == Phase.Recording || phase == Phase.Paused

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun formatTime(ms: Long): String = "%02d:%02d".format(ms / 60000, ms / 1000 % 60)

    private fun update() {
        val recording = isRecording()
        val active = phase.ordinal < Phase.Finishing.ordinal
        val cameraFull = videoOn && (inPip || tab == ZClipsTab.Tab1)
        _toolbarState.value = ZClipsRecordingToolbarUIState(
            isAudioOn = audioOn,
            isAudioBtnEnabled = active,
            showVEBtn = phase == Phase.Idle,
            showRecordingBtn = phase == Phase.Idle || phase == Phase.CountingDown,
            countDownText = if (phase == Phase.CountingDown) countDown.toString() else "",
            isVideoOn = videoOn,
            isVideoBtnEnabled = active,
            isSwitchCameraBtnEnabled = active && videoOn,
            isFrontCamera = frontCamera,
            showPauseBtn = recording,
            isPaused = phase == Phase.Paused,
            isPauseBtnEnabled = active,
            showCancelBtn = recording,
            isCancelBtnEnabled = active,
        )
        _tabState.value = ZClipsRecordingTabUIState(ZClipsTab.entries, tab.ordinal)
        _mainUIState.value = ZClipsMainUIState(
            showFullScreenCamera = cameraFull,
            showRecordingPanel = !inPip,
            showPlaceholder = phase == Phase.Idle && !cameraFull,
            showCameraPreview = videoOn && !inPip && tab == ZClipsTab.Tab2,
            showTabs = phase == Phase.Idle,
            showFinishButton = recording,
            showFinishing = phase == Phase.Finishing,
            showCancelButton = phase == Phase.CountingDown,
        )
    }
}
