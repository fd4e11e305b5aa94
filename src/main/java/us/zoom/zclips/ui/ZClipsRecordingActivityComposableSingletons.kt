/*
 * Holds one shared composable lambda that draws the recorder's close icon, reachable through the
 * static Instance and its getter, or directly as a static field.
 */
package us.zoom.zclips.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

class ZClipsRecordingActivityComposableSingletons {
    /**
     * Returns whatever closeIconContent holds at call time, so reassigning that field changes what
     * later callers get.
     */
    fun getCloseIconContent(): @Composable () -> Unit = closeIconContent

    companion object {
        @JvmField
        val Instance = ZClipsRecordingActivityComposableSingletons()

        /** The recorder's close button: a down arrow, read out as "close". */
        @JvmField
        var closeIconContent: @Composable () -> Unit = {
            Icon(
                painterResource(us.zoom.videomeetings.R.drawable.zm_clips_icon_down),
                stringResource(us.zoom.videomeetings.R.string.zm_btn_close),
                tint = Color.White
            )
        }
    }
}
