/*
 * Keeps a tab row's selected index in Compose state, so composables that read it recompose when it
 * changes, and saves and restores just that index.
 */
package us.zoom.zclips.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

class FixedTabLayoutState(val initialIndex: Int = 0) {

    companion object {
        val Saver: Saver<FixedTabLayoutState, *> =
            listSaver(
                { listOf(it.selectedIndex) },
                {
                    // Restoring builds a fresh state whose initialIndex is the saved selection.
                    FixedTabLayoutState((it[0] as Number).toInt())
                }
            )
    }

    private val selectedIndexState = mutableStateOf(initialIndex)
    var selectedIndex: Int
        get() = (selectedIndexState.value as Number).toInt()
        set(value) {
            selectedIndexState.value = value
        }
}
