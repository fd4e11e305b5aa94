package us.zoom.zclips.ui

import androidx.annotation.StringRes
import us.zoom.videomeetings.R

/** What a clip records, picked by the recorder's tabs before it starts. */
enum class ZClipsTab(@StringRes val titleResId: Int) {
    Tab1(R.string.zm_clips_tab_camera),
    Tab2(R.string.zm_clips_tab_screen_camera),
    Tab3(R.string.zm_clips_tab_screen),
}
