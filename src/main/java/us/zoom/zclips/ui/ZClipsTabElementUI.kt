package us.zoom.zclips.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import us.zoom.zclips.ui.composeUI.TabModel

/** A tab state that survives recreation, opening on the given tab. */
@Composable
fun rememberFixedTabLayoutState(initialIndex: Int = 0): FixedTabLayoutState =
    rememberSaveable(saver = FixedTabLayoutState.Saver) { FixedTabLayoutState(initialIndex) }

/** A row of equal-width tabs over the content; a tap selects the tab and tells its model. */
@Composable
fun FixedTabLayout(
    modifier: Modifier,
    tabs: List<TabModel>,
    state: FixedTabLayoutState,
    content: @Composable () -> Unit,
) {
    Column {
        TabRow(selectedTabIndex = state.selectedIndex, modifier = modifier,
            divider = ZClipsTabElementUIComposableSingletons.tabContent) {
            tabs.forEachIndexed { index, tab ->
                Tab(selected = index == state.selectedIndex, onClick = {
                    state.selectedIndex = index
                    tab.onClick(index)
                }, text = { Text(tab.name) })
            }
        }
        content()
    }
}
