package us.zoom.proguard

/** What the clip recorder's screen shows: one snapshot per state of the recording (see ZClipsRecordingViewModel). */
data class ZClipsMainUIState(
    val showFullScreenCamera: Boolean = false,
    val showRecordingPanel: Boolean = true,
    val showPlaceholder: Boolean = true,
    val showCameraPreview: Boolean = false,
    val showTabs: Boolean = true,
    val showFinishButton: Boolean = false,
    val showFinishing: Boolean = false,
    val showCancelButton: Boolean = false,
)

/** The recorder's toolbar: which buttons show, their state and whether they take a tap. */
data class ZClipsRecordingToolbarUIState(
    val showAudioBtn: Boolean = true,
    val isAudioOn: Boolean = false,
    val isAudioBtnEnabled: Boolean = true,
    val showVEBtn: Boolean = true,
    val isVEBtnEnabled: Boolean = true,
    val showRecordingBtn: Boolean = true,
    val countDownText: String = "",
    val isRecordingBtnEnabled: Boolean = true,
    val showVideoBtn: Boolean = true,
    val isVideoOn: Boolean = false,
    val isVideoBtnEnabled: Boolean = true,
    val showSwitchCameraBtn: Boolean = true,
    val isSwitchCameraBtnEnabled: Boolean = false,
    val isFrontCamera: Boolean = true,
    val showPauseBtn: Boolean = false,
    val isPaused: Boolean = false,
    val isPauseBtnEnabled: Boolean = true,
    val showCancelBtn: Boolean = false,
    val isCancelBtnEnabled: Boolean = true,
)

/** The one dialog the recorder shows, if any; a copy with one flag set also names the dialog a button belongs to. */
data class ZClipsRecordingDialogUIState(
    val isFinishRecordingDialog: Boolean = false,
    val isCancelRecordingDialog: Boolean = false,
    val isSkipUploadingRecordingDialog: Boolean = false,
    val isUploadFailDialog: Boolean = false,
    val isGeneralErrorDialog: Boolean = false,
    val errorMessage: String = "",
)

data class ZClipsRecordingTabUIState(
    val tabs: List<us.zoom.zclips.ui.ZClipsTab> = emptyList(),
    val selectedIndex: Int = 0,
)

data class ZClipsRecordingExitingUIState(
    val isRecordingLeaving: Boolean = false,
)
