package us.zoom.zclips.ui

import androidx.compose.material3.IconKt
import f1.f0_2
import n0.m_2
import n0.p_2
import v0.c_2
import x1.e_2
import x1.i_2

class `ComposableSingletons$ZClipsRecordingActivityKt` {
    fun getCloseIconContent(): (m_2, Int) -> Unit = closeIconContent

    companion object {
        @JvmField
        val Instance = `ComposableSingletons$ZClipsRecordingActivityKt`()

        @JvmField
        var closeIconContent: (m_2, Int) -> Unit = c_2.c(-201168067, false) { composer: m_2, composableId: Int ->
            // Skip when nothing changed and the composer allows skipping
            if ((composableId and 11) == 2 && composer.c()) {
                composer.k()
            } else {
                if (p_2.I()) {
                    // Keep this id equal to the one passed to c_2.c above; change both together.
                    p_2.U(
                        -201168067,
                        composableId,
                        -1,
                        "us.zoom.zclips.ui.ComposableSingletons\$ZClipsRecordingActivityKt.lambda-1.<anonymous> (ZClipsRecordingActivity.kt:202)"
                    )
                }
                IconKt.Icon_ww6aTOc(
                    e_2.d(
                        us.zoom.videomeetings.R.drawable.zm_clips_icon_down,
                        composer,
                        0
                    ),
                    i_2.a(
                        us.zoom.videomeetings.R.string.zm_btn_close,
                        composer,
                        0
                    ),
                    null,
                    f0_2.b.h(),
                    composer,
                    3080,
                    4
                )
                // This is the same check that guards U, so T runs whenever U did if p_2.I()
                // returns the same value.
                if (p_2.I()) {
                    p_2.T()
                }
            }
        }
    }
}
