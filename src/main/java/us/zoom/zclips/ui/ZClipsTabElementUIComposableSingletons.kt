package us.zoom.zclips.ui

import n0.m_2
import n0.p_2
import v0.c_2

class `ComposableSingletons$ZClipsTabElementUIKt` {
    fun getTabContent(): (m_2, Int) -> Unit = tabContent

    companion object {
        @JvmField
        val Instance = `ComposableSingletons$ZClipsTabElementUIKt`()

        @JvmField
        var tabContent: (m_2, Int) -> Unit = c_2.c(-1646286748, false) { composer: m_2, composableId: Int ->
            // Skip when nothing changed and the composer allows skipping
            if ((composableId and 11) == 2 && composer.c()) {
                composer.k()
            } else {
                if (p_2.I()) {
                    // Keep this id equal to the one passed to c_2.c above.
                    p_2.U(
                        -1646286748,
                        composableId,
                        -1,
                        "us.zoom.zclips.ui.ComposableSingletons\$ZClipsTabElementUIKt.lambda-1.<anonymous> (ZClipsTabElementUI.kt:75)"
                    )
                }
                // Nothing is emitted between the U and T calls, so this content shows nothing.
                if (p_2.I()) {
                    p_2.T()
                }
            }
        }
    }
}
