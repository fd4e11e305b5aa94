/*
 * Composable pieces of a recording screen: a live camera preview that wraps an Android view, a
 * toolbar of circular icon buttons, a countdown record button, a scrollable tab row, a busy
 * overlay shown while exiting, a set of modal confirmation and error dialogs, and full-width
 * bottom buttons. Each screen-level composable takes an `onGetUIState` lambda and calls it during
 * composition, then shows or hides its parts from the flags in that state. User actions go back
 * out through callback lambdas; nothing here changes the state itself. The `@Preview` functions at
 * the end render several of these composables with default or fixed states.
 */
package us.zoom.zclips.ui.composeUI

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import com.belrozo.videobox.view.video.VideoRenderer
import us.zoom.common.ps.render.view.ZmPSCameraView
import us.zoom.proguard.ZClipsRecordingDialogUIState
import us.zoom.proguard.ZClipsRecordingExitingUIState
import us.zoom.proguard.ZClipsRecordingTabUIState
import us.zoom.proguard.ZClipsRecordingToolbarUIState
import us.zoom.uinova.compose.BaseDialog
import us.zoom.videomeetings.R
import us.zoom.zclips.bottomButtonHeight
import us.zoom.zclips.toolbarButtonSize
import us.zoom.zclips.toolbarIconSize
import us.zoom.zclips.ui.ZClipsTab

/**
 * Hosts a `ZmPSCameraView` inside a Box, sized to fill whatever the caller's modifier gives the
 * Box. The view is set up and started once, when it is created. Later recompositions change only
 * its display rotation, so a new `roundCornerRadius` passed after creation does not reach the
 * view.
 */
@Composable
fun psCameraView(modifier: Modifier,
                 displayRotation: Int,
                 roundCornerRadius: Dp = 0.dp,
                 enableAx: Boolean = false) {

    // Read during composition so the factory below can bind the view to the lifecycle of the
    // surrounding screen.
    val lifecycleOwner = LocalLifecycleOwner.current

    // `setRoundRadius` takes pixels, so the Dp value is converted with the current density. For
    // example, 12.dp at density 2.0 becomes 24f.
    val roundCornerRadiusInPixel = with(LocalDensity.current) { roundCornerRadius.toPx() }

    // Resolved here rather than inside the semantics block, which is not a composable scope and so
    // cannot call `stringResource`.
    val psCameraViewAxText = stringResource(id = R.string.zm_title_video_preview_95788)

    // When accessibility is enabled, the whole preview is merged into one node that is announced
    // with the video-preview title. Otherwise the caller's modifier is used unchanged.
    val axModifier = if (enableAx) modifier.semantics(mergeDescendants = true) {
        contentDescription = psCameraViewAxText
    } else modifier

    Box(modifier = axModifier) {
        // The factory lambda runs only when the view is first created, so the init flags, corner
        // radius, disabled HD and lifecycle binding are applied once for the life of this
        // composable.
        AndroidView(factory = { context ->
            ZmPSCameraView(context).apply {
                // The renderer type and the two boolean flags are passed to `init` before any
                // other call. `setRoundRadius`, `enableHD` and `startRunning` come after it.
                init(
                    context,
                    VideoRenderer.Type.ZClipsRecordingVideo,
                    true,
                    true
                )
                // The pixel radius captured at creation time. Later changes to `roundCornerRadius`
                // are not sent to the view.
                setRoundRadius(roundCornerRadiusInPixel)
                enableHD(false)
                bindLifecycleOwner(lifecycleOwner)
                // Called last, after the lifecycle owner is bound and configuration is done.
                startRunning()

            }
        }, modifier = Modifier.fillMaxSize(),
        update = {
            if (it.currentDisplayRotation != displayRotation) {
                // The update lambda runs on each recomposition, but the view is told about the
                // rotation only when it differs from the view's current value. Repeated identical
                // values cause no call.
                it.setDisplayRotation(displayRotation)
            }
        })
    }

}

/**
 * Draws a full-size dimmed layer with a centered spinner while the state reports that the
 * recording is leaving. Otherwise it emits nothing, so it takes no space and does not cover
 * content beneath it.
 */
@Composable
fun recordingExitingLayer(modifier: Modifier = Modifier.fillMaxSize(), onGetUIState: ()-> ZClipsRecordingExitingUIState ) {

    if(onGetUIState().isRecordingLeaving) {
        // The translucent background is drawn under the spinner and covers the whole area of the
        // modifier.
        Box(modifier = modifier.background(colorResource(id = R.color.zm_v1_gray_2150_alpha60))) {
            CircularProgressIndicator(modifier = Modifier.size(80.dp).align(Alignment.Center),
                                      color = colorResource(id = R.color.zm_v1_white),
                                      strokeWidth = 5.dp)
        }
    }
}

/**
 * A horizontal row of optional buttons, in a fixed order: audio, effects, record, video, switch
 * camera, pause and cancel. Each button appears only when its `show…` flag is true. `SpaceEvenly`
 * spreads whichever buttons are shown across the full width.
 */
@Composable
fun recordingToolbar(modifier: Modifier = Modifier,
                     onGetUIState: ()-> ZClipsRecordingToolbarUIState,
                     onClickAudioBtn: ()-> Unit = {},
                     onClickVEBtn: ()-> Unit = {},
                     onClickRecordingBtn: ()-> Unit = {},
                     onClickVideoBtn: ()-> Unit = {},
                     onClickSwitchCameraBtn: ()-> Unit = {},
                     onClickPauseBtn: ()-> Unit = {},
                     onClickCancelBtn: ()-> Unit = {}) {
    Row(modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically) {

        // The state is read once per composition of the row, and every button below uses the same
        // snapshot.
        val uiState = onGetUIState()

        if(uiState.showAudioBtn) {

            // The icon shows the current state, while the label names the action a tap will take.
            // For example, audio on shows the audio-on icon with the mute label.
            val resId = if(uiState.isAudioOn) {
                R.drawable.zm_clips_icon_audio_on
            } else R.drawable.zm_clips_icon_audio_off

            val resString = if(uiState.isAudioOn) {
                R.string.zm_btn_mute_audio
            } else R.string.zm_btn_unmute_audio

            toolbarButton(iconId = resId,
                nameId = resString,
                enabled = uiState.isAudioBtnEnabled,
                extraAccText = null,
                onClick = onClickAudioBtn)
        }

        if(uiState.showVEBtn) {
            toolbarButton(iconId = R.drawable.zm_clips_icon_background,
                          nameId = R.string.zm_title_setting_vb_and_effects_327545,
                          enabled = uiState.isVEBtnEnabled,
                          extraAccText = null,
                          onClick = onClickVEBtn)
        }

        if(uiState.showRecordingBtn) {
            // The record button's look depends on whether the countdown text is empty, and
            // `enabled` controls only its opacity and whether it can be clicked.
            countDownRecordingButton(countDownTxt = uiState.countDownText,
                enabled = uiState.isRecordingBtnEnabled,
                onClick = onClickRecordingBtn)
        }

        if(uiState.showVideoBtn) {

            val resId = if(uiState.isVideoOn) {
                R.drawable.zm_clips_icon_video_on
            } else R.drawable.zm_clips_icon_video_off

            val resString = if(uiState.isVideoOn) {
                R.string.zm_btn_stop_video
            } else R.string.zm_btn_start_video

            toolbarButton(iconId = resId,
                nameId = resString,
                enabled = uiState.isVideoBtnEnabled,
                extraAccText = null,
                onClick = onClickVideoBtn)

        }

        if(uiState.showSwitchCameraBtn) {
            // Extra spoken text saying which camera is selected is added only while the button is
            // enabled. When it is disabled, nothing is appended to the label.
            val extraText =
                if (uiState.isSwitchCameraBtnEnabled) {
                    if (uiState.isFrontCamera) {
                        stringResource(R.string.zm_accessibility_selected_front_camera_23059)
                    } else {
                        stringResource(R.string.zm_accessibility_selected_back_camera_23059)
                    }
                } else null

            // `toolbarButton` joins `extraText` to the base label as `"<base>, <extra>"` and
            // ignores it when it is null.
            toolbarButton(
                iconId = R.drawable.zm_clips_icon_switch_camera,
                nameId = R.string.zm_fecc_btn_switch_cam,
                enabled = uiState.isSwitchCameraBtnEnabled,
                extraAccText = extraText,
                onClick = onClickSwitchCameraBtn
            )
        }

        if(uiState.showPauseBtn) {

            val resId = if(uiState.isPaused) {
                R.drawable.zm_clips_icon_play
            } else R.drawable.zm_clips_icon_pause

            val resString = if(uiState.isPaused) {
                R.string.zm_msg_resume_recording_378194
            } else R.string.zm_msg_pause_recording_378194

            toolbarButton(iconId = resId,
                nameId = resString,
                enabled = uiState.isPauseBtnEnabled,
                extraAccText = null,
                onClick = onClickPauseBtn)
        }

        if(uiState.showCancelBtn) {

            toolbarButton(iconId = R.drawable.zm_clips_icon_cancel,
                          nameId = R.string.zm_msg_stop_recording_378194,
                          enabled = uiState.isCancelBtnEnabled,
                          extraAccText = null,
                          onClick = onClickCancelBtn)

        }
    }

}

/**
 * Composes one dialog for each flag that is true in the state. If several flags are set at once,
 * the dialogs are composed in the order below. Clicks report which dialog was used, not the
 * incoming state.
 */
@Composable
fun recordingDialogLayer(modifier: Modifier = Modifier.fillMaxSize(),
                         onGetUIState: ()-> ZClipsRecordingDialogUIState,
                         onClickConfirmBtn: (ZClipsRecordingDialogUIState)-> Unit,
                         onClickDismissBtn: (ZClipsRecordingDialogUIState)-> Unit) {

    Box(modifier = modifier) {

        // Each callback below is given a new `ZClipsRecordingDialogUIState` with only that
        // dialog's flag set. The receiver therefore learns which dialog was clicked, but not
        // `errorMessage` or the other flags.
        val uiState = onGetUIState()

        if(uiState.isFinishRecordingDialog) {
            finishRecordingDialog(onClickConfirmBtn = { onClickConfirmBtn(ZClipsRecordingDialogUIState(isFinishRecordingDialog = true)) },
                                  onClickDismissBtn = {onClickDismissBtn(ZClipsRecordingDialogUIState(isFinishRecordingDialog = true))})
        }

        if(uiState.isCancelRecordingDialog) {
            cancelRecordingDialog(onClickConfirmBtn = {onClickConfirmBtn(ZClipsRecordingDialogUIState(isCancelRecordingDialog = true))},
                                  onClickDismissBtn = {onClickDismissBtn(ZClipsRecordingDialogUIState(isCancelRecordingDialog = true))})
        }

        if(uiState.isSkipUploadingRecordingDialog) {
            skipUploadingRecordingDialog(onClickConfirmBtn = {onClickConfirmBtn(ZClipsRecordingDialogUIState(isSkipUploadingRecordingDialog = true))},
                                         onClickDismissBtn = {onClickDismissBtn(ZClipsRecordingDialogUIState(isSkipUploadingRecordingDialog = true))})
        }

        if(uiState.isUploadFailDialog) {
            uploadFailDialog(onClickConfirmBtn = {onClickConfirmBtn(ZClipsRecordingDialogUIState(isUploadFailDialog = true))},
                             onClickDismissBtn = { onClickDismissBtn(ZClipsRecordingDialogUIState(isUploadFailDialog = true)) })
        }

        // The general error dialog has only a confirm button, so no dismiss callback is wired for
        // it. The error message is read through a lambda from the same state snapshot.
        if(uiState.isGeneralErrorDialog) {
            generalErrorDialog(onClickConfirmBtn = { onClickConfirmBtn(ZClipsRecordingDialogUIState(isGeneralErrorDialog = true)) },
                               onGetErrorMessage = { uiState.errorMessage })
        }

    }

}

/**
 * A two-button confirmation dialog. Back presses and taps outside are turned off, and
 * `onDismissRequest` is empty, so only the two buttons report anything. The dialog stays on screen
 * until the caller's state stops setting its flag.
 */
@Composable
fun finishRecordingDialog(onClickConfirmBtn: () -> Unit, onClickDismissBtn: () -> Unit) {
    val confirmText = stringResource(R.string.zm_btn_stop_245134)
    val dismissText = stringResource(R.string.zm_btn_cancel)
    val title = stringResource(R.string.zm_clips_recording_finish_dialog_title_453189)
    val message = stringResource(R.string.zm_clips_recording_finish_dialog_message_453189)
    // The same non-dismissable properties are used by every dialog in this file.
    val properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)

    BaseDialog(
        onDismissRequest = {},
        confirmButtonText = confirmText,
        dismissButtonText = dismissText,
        onConfirm = { onClickConfirmBtn() },
        onDismiss = { onClickDismissBtn() },
        title = title,
        message = message,
        properties = properties
    )
}

/**
 * Same structure as `finishRecordingDialog`, with yes and no labels and the cancel-recording title
 * and message.
 */
@Composable
fun cancelRecordingDialog(onClickConfirmBtn: () -> Unit, onClickDismissBtn: () -> Unit) {
    val confirmText = stringResource(R.string.zm_btn_yes)
    val dismissText = stringResource(R.string.zm_btn_no)
    val title = stringResource(R.string.zm_clips_recording_cancel_dialog_title_453189)
    val message = stringResource(R.string.zm_clips_recording_cancel_dialog_message_453189)
    val properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)

    BaseDialog(
        onDismissRequest = {},
        confirmButtonText = confirmText,
        dismissButtonText = dismissText,
        onConfirm = { onClickConfirmBtn() },
        onDismiss = { onClickDismissBtn() },
        title = title,
        message = message,
        properties = properties
    )
}

/**
 * Same non-dismissable two-button dialog, but its buttons are stacked vertically through
 * `isVerticalButtons = true`.
 */
@Composable
fun skipUploadingRecordingDialog(onClickConfirmBtn: () -> Unit, onClickDismissBtn: () -> Unit) {
    val confirmText = stringResource(R.string.zm_clips_recording_skip_finishing_dialog_confirm_btn_453189)
    val dismissText = stringResource(R.string.zm_clips_recording_skip_finishing_dialog_cancel_btn_453189)
    val title = stringResource(R.string.zm_clips_recording_skip_finishing_dialog_title_453189)
    val message = stringResource(R.string.zm_clips_recording_skip_finishing_dialog_message_453189)
    val properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)

    BaseDialog(
        onDismissRequest = {},
        confirmButtonText = confirmText,
        dismissButtonText = dismissText,
        onConfirm = { onClickConfirmBtn() },
        onDismiss = { onClickDismissBtn() },
        title = title,
        message = message,
        isVerticalButtons = true,
        properties = properties
    )
}

/**
 * Confirm is labeled retry and dismiss is labeled cancel. Closing the dialog and retrying are left
 * to the callers.
 */
@Composable
fun uploadFailDialog(onClickConfirmBtn: () -> Unit, onClickDismissBtn: () -> Unit) {
    val confirmText = stringResource(R.string.zm_btn_retry)
    val dismissText = stringResource(R.string.zm_btn_cancel)
    val title = stringResource(R.string.zm_clips_recording_upload_fail_dialog_title_453189)
    val message = stringResource(R.string.zm_clips_recording_upload_fail_dialog_message_453189)
    val properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)

    BaseDialog(
        onDismissRequest = {},
        confirmButtonText = confirmText,
        dismissButtonText = dismissText,
        onConfirm = { onClickConfirmBtn() },
        onDismiss = { onClickDismissBtn() },
        title = title,
        message = message,
        properties = properties
    )
}

/**
 * A single-button error dialog whose message is a format string filled with the text returned by
 * `onGetErrorMessage`.
 */
@Composable
fun generalErrorDialog(onClickConfirmBtn: () -> Unit, onGetErrorMessage: () -> String) {
    val confirmText = stringResource(R.string.zm_btn_ok)
    val title = stringResource(R.string.zm_clips_recording_general_error_dialog_title_453189)
    // `onGetErrorMessage` is called during composition, and its result is passed as the format
    // argument of the message resource.
    val message = stringResource(R.string.zm_clips_recording_general_error_dialog_message_453189, onGetErrorMessage())
    val properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)

    BaseDialog(
        onDismissRequest = {},
        confirmButtonText = confirmText,
        onConfirm = { onClickConfirmBtn() },
        title = title,
        message = message,
        properties = properties
    )
}

/**
 * A tab row whose selected index and tabs come from `onGetUIState`. A tap reports both the index
 * and the tab to `onClickTab`. The outer layout sizes itself from the tab row, which is the last
 * child.
 */
@Composable
fun recordingScrollableTab(modifier: Modifier = Modifier,
                           onGetUIState: ()-> ZClipsRecordingTabUIState,
                           onClickTab: (Int,ZClipsTab)-> Unit) {

    val tabHPadding = 22.dp
    val tabTextFontSize = 17.sp
    recordingScrollableTabLayout(modifier = modifier.wrapContentSize()) {

        // State is read inside the custom layout's content, so the measured texts and the tab row
        // both use the same tab list and selected index.
        val uiState = onGetUIState()
        val tabList = uiState.tabs
        val selectedIndex = uiState.selectedIndex

        // Plain texts using the tab row's padding and font size. The custom layout measures them
        // but does not place them, so they never show on screen.
        tabList.forEach { tab ->
            Text(text = stringResource(tab.titleResId),
                modifier = Modifier.padding(horizontal = tabHPadding),
                fontSize = tabTextFontSize)
        }

        // Emitted last on purpose: `recordingScrollableTabLayout` takes its own width and height
        // from the last child and places only that child. `selectedIndex` should be a valid index
        // into `tabList`.
        ScrollableTabRow(
            selectedTabIndex = selectedIndex,
            modifier = modifier.fillMaxWidth(),
            containerColor = Color.Transparent,
            contentColor = Color.White,
            edgePadding = 0.dp,
            indicator = ZClipsRecordingElementUIComposableSingletons.lambda1,
            divider = ZClipsRecordingElementUIComposableSingletons.lambda2,
            tabs = {
                tabList.forEachIndexed { index, tab ->
                    Tab(selected = index == selectedIndex,
                        onClick = { onClickTab(index, tab) }) {
                        Text(text = stringResource(tab.titleResId),
                            modifier = Modifier.padding(horizontal = tabHPadding),
                            fontSize = tabTextFontSize)
                    }
                }
            }
        )
    }

}

@Composable
private fun recordingScrollableTabLayout(modifier: Modifier = Modifier, content: @Composable ()-> Unit) {
    // The tab texts are measured only; the tab row, emitted last, is the child that gets placed.
    Layout(content = content, modifier = modifier) { measurables, constraints ->
        val placeables = measurables.map { it.measure(constraints) }
        // Every child is measured with the caller's constraints, but only the last one's size
        // counts. If there are no children, the result is null and the layout is 0 by 0.
        val tabRow = placeables.lastOrNull()
        // Placed at the top-left, 0,0. Because the size comes from the tab row, the unplaced texts
        // do not change the layout's bounds.
        layout(tabRow?.width ?: 0, tabRow?.height ?: 0) {
            tabRow?.placeRelative(0, 0)
        }
    }
}


/**
 * A 60dp circular record button. While `countDownTxt` is non-empty, it shows the countdown over a
 * faint ring and cannot be tapped. When the text is empty, it shows a solid white ring and can be
 * tapped if `enabled` is true.
 */
@Composable
private fun countDownRecordingButton(countDownTxt: String, enabled: Boolean, onClick: ()-> Unit) {

    // Here, a non-empty countdown text means a countdown is in progress. It is not the same as the
    // `enabled` parameter.
    val isEnabled = countDownTxt.isNotEmpty()

    val startRecordingTxt =  stringResource(R.string.zm_msg_start_recording_378194)
    // During a countdown, the announced text is the countdown itself. Otherwise it is the
    // accessibility button template filled with the start-recording label.
    val disableText = if(isEnabled) countDownTxt else stringResource(R.string.zm_accessibility_button_99142, startRecordingTxt)

    // The outer ring turns faint while counting down and is solid white otherwise. The inner
    // circle is always the same red.
    val outsideCircleColor = colorResource(id = if(isEnabled) R.color.zm_v1_white_alpha9 else R.color.zm_v1_white)
    val insideCircleColor = colorResource(id = R.color.zm_v1_red_A120)

    Box(modifier = Modifier
        .size(60.dp)
        .alpha(alpha = if(enabled) 1f else 0.5f)
        .semantics(mergeDescendants = true) {
            contentDescription = disableText
        }
        .then(if (enabled && !isEnabled) {
            // Clickable only when the caller enables it and no countdown is showing. Clipping to
            // the circle keeps the press indication round.
            Modifier
                .clip(CircleShape)
                .clickable {
                    onClick()
                }
        } else {
            Modifier
        })
        , contentAlignment = Alignment.Center ) {

        // The stroke is centered on its radius, so the radius is half the smaller side minus half
        // the stroke, which keeps the ring inside the box. At density 1, size 60 gives a stroke of
        // 5 and a radius of 27.5, so the ring runs from 25 to 30. The filled circle then gets a
        // radius of 27.5 − 7.5 = 20, leaving a 5 px gap.
        Canvas(modifier = Modifier.fillMaxSize(),
            onDraw = {

                val strokeWidthPx = 5.dp.toPx()
                val radius = (size.minDimension / 2f) - strokeWidthPx / 2f

                drawCircle(color = outsideCircleColor,
                    radius = radius,
                    style = Stroke(width = strokeWidthPx))

                drawCircle(color = insideCircleColor,
                    radius = radius - strokeWidthPx * 1.5f)

            })

        // The countdown text is drawn only while it is non-empty. When idle, the button is just
        // the ring and the red circle.
        if(isEnabled) {
            Text(text = countDownTxt,
                color = colorResource(id = R.color.zm_v1_white),
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold)
        }

    }
}

/**
 * Convenience overload that wraps a fixed string in a getter and hands it to
 * `bottomButtonWithGetter`.
 */
@Composable
fun bottomButton(text: String,
                 color: Color,
                 onClick: ()-> Unit) {

    bottomButtonWithGetter(color = color,
        onGetText = {
            text
        },
        onClick = onClick)
}

/**
 * A full-width rounded button with fixed height and 16dp of padding on each side, in the given
 * container color. The label is fetched through `onGetText`.
 */
@Composable
fun bottomButtonWithGetter(color: Color,
                 onGetText: ()-> String,
                 onClick: ()-> Unit) {

    Button(
        onClick = {
            onClick()
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(bottomButtonHeight())
            .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = color
        )
    ) {
        // The getter is called inside the button's content lambda, so the label is read when that
        // content composes.
        val buttonText = onGetText()
        Text(text = buttonText,
            color = colorResource(id = R.color.zm_v1_white),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold)
    }
}

/**
 * A button with the same shape and size as `bottomButton`, with a fixed dark background and
 * content from `ZClipsRecordingElementUIComposableSingletons.lambda3`. Its `onClick` lambda is
 * empty.
 */
@Composable
fun recordingFinishingButton() {
    Button(
        onClick = { },
        modifier = Modifier
            .fillMaxWidth()
            .height(bottomButtonHeight())
            .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colorResource(id = R.color.zm_v1_black_500)
        ),
        content = ZClipsRecordingElementUIComposableSingletons.lambda3
    )
}

/**
 * A circular icon button with a translucent grey background. When disabled, it is drawn at half
 * opacity, cannot be clicked, and is announced with a disabled state. The spoken label is built
 * from `nameId` plus optional extra text.
 */
@Composable
private fun toolbarButton(
    @DrawableRes iconId: Int,
    @StringRes nameId: Int,
    enabled: Boolean,
    extraAccText: String? = null,
    onClick: () -> Unit
) {

    val disableText = stringResource(id = R.string.zm_accessbility_btn_disabled_453189)
    val buttonName = stringResource(nameId)

    // The button name is placed into the shared accessibility button template, the same template
    // the record button uses.
    val baseAccText = stringResource(R.string.zm_accessibility_button_99142, buttonName)
    // Adds `", "` and the extra text only when `extraAccText` is non-null. With null, the label is
    // just the base text.
    val accText = buildString {
        append(baseAccText)
        extraAccText?.let {
            append(", $extraAccText")
        }
    }

    // The background comes before `alpha` in the chain, so only later drawing, the icon, is faded
    // when the button is disabled. The grey circle stays at full opacity.
    Box(
        modifier = Modifier
            .size(toolbarButtonSize())
            .background(
                color = colorResource(id = R.color.zm_v1_gray_2150_alpha60),
                shape = CircleShape
            )
            .alpha(alpha = if (enabled) 1f else 0.5f)
            .semantics(mergeDescendants = true) {
                // A disabled button is announced with the disabled text as its state. An enabled
                // button sets an empty state description.
                stateDescription = if(!enabled) disableText else ""
                contentDescription = accText
            }
            .then(
                if (enabled) {
                    Modifier
                        .clip(CircleShape)
                        .clickable {
                            onClick()
                        }
                } else {
                    Modifier
                }
            ),
        contentAlignment = Alignment.Center
    ) {

        // The icon has an empty description, because the merged semantics on the Box already give
        // the spoken label.
        Image(
            painter = painterResource(iconId),
            contentDescription = "",
            modifier = Modifier.size(toolbarIconSize()),
            contentScale = ContentScale.Crop
        )

    }

}

/**
 * Preview of the finishing button on its own.
 */
@Preview
@Composable
fun previewFinishingButton() {
    recordingFinishingButton()
}

/**
 * Renders the toolbar three times with the default toolbar state, separated by 30dp spacers, on a
 * blue background.
 */
@Preview
@Composable
fun previewToolbar() {
    Column {
        recordingToolbar(modifier = Modifier.background(Color(0xFF6194B0)),
            onGetUIState = { ZClipsRecordingToolbarUIState() })
        Spacer(modifier = Modifier.height(30.dp))
        recordingToolbar(modifier = Modifier.background(Color(0xFF6194B0)),
            onGetUIState = { ZClipsRecordingToolbarUIState() })
        Spacer(modifier = Modifier.height(30.dp))
        recordingToolbar(modifier = Modifier.background(Color(0xFF6194B0)),
            onGetUIState = { ZClipsRecordingToolbarUIState() })
    }
}

/**
 * Preview of `bottomButton` with literal texts in a red and a dark color.
 */
@Preview
@Composable
fun previewBottomButton() {
    Column() {
        bottomButton(text = "04:21 Finish",
            color = colorResource(id = R.color.zm_v1_red_A120),
            onClick = { })

        Spacer(modifier = Modifier.height(30.dp))

        bottomButton(text = "Cancel",
            color = colorResource(id = R.color.zm_v1_black_500),
            onClick = { })
    }
}

/**
 * Preview of the tab row with three tabs and the first one selected.
 */
@Preview
@Composable
fun previewScrollableTab() {
    val tabIndex = remember {
        mutableStateOf(0)
    }

    val tabs = arrayListOf(
        ZClipsTab.Tab1,
        ZClipsTab.Tab2,
        ZClipsTab.Tab3,
    )
    // The state lambda always returns index 0, and the click callback does nothing, so tapping a
    // tab does not change the selection in the preview.
    recordingScrollableTab(
        modifier = Modifier.background(Color.Black),
        onGetUIState = {
            ZClipsRecordingTabUIState(tabs, 0)
        },
        onClickTab = { _, _ ->

        }
    )
}

/**
 * With `isRecordingLeaving` set to false, `recordingExitingLayer` emits no content in this
 * preview.
 */
@Preview
@Composable
fun previewExitingLayer() {
    recordingExitingLayer(modifier = Modifier.size(200.dp),
        onGetUIState = {
        ZClipsRecordingExitingUIState(isRecordingLeaving = false)
    })
}

/**
 * Uses a default dialog state. Which dialogs appear depends on that state's default flags.
 */
@Preview
@Composable
fun previewDialogLayer() {
    recordingDialogLayer(modifier = Modifier,
        onGetUIState = {
            ZClipsRecordingDialogUIState()
        },
        onClickConfirmBtn = {

        },
        onClickDismissBtn = {

        })
}
