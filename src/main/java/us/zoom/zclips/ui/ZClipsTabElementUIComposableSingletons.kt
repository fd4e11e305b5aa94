package us.zoom.zclips.ui

import androidx.compose.runtime.Composable

class ZClipsTabElementUIComposableSingletons {
    fun getTabContent(): @Composable () -> Unit = tabContent

    companion object {
        @JvmField
        val Instance = ZClipsTabElementUIComposableSingletons()

        /** Empty content, for a slot that must be filled and shows nothing (the tab row's divider). */
        @JvmField
        var tabContent: @Composable () -> Unit = {}
    }
}
